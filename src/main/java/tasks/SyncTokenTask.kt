/*
 * Reuses sync.SyncTokenTask.send for the network call, then hands success to StartupTask instead
 * of writing preferences itself. A failure does nothing.
 */
package tasks

import app.webview.StartupTask
import ir.fendemex.app.MainActivity

/**
 * Sends the activity's FCM token to the store's backend; on success task 0 of [StartupTask]
 * marks it as synced.
 */
class SyncTokenTask(
    private val timeoutSeconds: Int,
    private val activity: MainActivity,
    private val token: String,
) : Runnable {
    override fun run() {
        if (sync.SyncTokenTask.send(token, timeoutSeconds)) {
            StartupTask(activity, 0).run()
        }
    }
}
