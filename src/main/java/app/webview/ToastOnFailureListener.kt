/*
 * Listens for task failures and shows a short action-failed toast over the activity when showToast
 * is set; otherwise the failure is ignored.
 */
package app.webview

import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import ir.fendemex.app.MainActivity
import ir.fendemex.app.R

class ToastOnFailureListener(
    private val showToast: Boolean,
    private val activity: MainActivity,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (showToast)
            Toast.makeText(
                activity,
                R.string.action_failed,
                Toast.LENGTH_SHORT
            ).show()
    }
}
