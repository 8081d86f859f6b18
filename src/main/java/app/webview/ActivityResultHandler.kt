/*
 * Handles two results for the main activity: a file chooser's activity result goes to the pending
 * web file callback, and a finished token task has its token stored in preferences and synced on a
 * background thread unless already marked synced.
 */
package app.webview

import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import callbacks.ResultListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import ir.fendemex.app.MainActivity
import tasks.SyncTokenTask

class ActivityResultHandler(
    private val activity: MainActivity,
) : ResultListener, OnCompleteListener<String>, ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        val cb = activity.fileCallback
        if (cb != null) {
            // Cleared before delivery so the same callback cannot be answered twice.
            activity.fileCallback = null
            val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            cb.onReceiveValue(results)
        }
        activity.cameraImageUri = null
    }

    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result
            if (token != null) {
                activity.prefs.preferences
                    .edit().putString("fcm_token", token).apply()
                if (!activity.prefs.preferences.getBoolean("fcm_synced", false)) {
                    // Runs off the main thread; the token is stored even when already synced.
                    Thread(SyncTokenTask(7, activity, token)).start()
                }
            }
        }
    }
}
