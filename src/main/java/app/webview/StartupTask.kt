package app.webview

import ir.fendemex.app.MainActivity
import utils.ContextUtils

/**
 * Task 0 marks the FCM token as synced; any other task initializes [ContextUtils]
 * with the application context.
 */
class StartupTask(
    private val activity: MainActivity,
    private val taskId: Int,
) : Runnable {

    override fun run() {
        if (taskId == 0) {
            activity.prefs.preferences.edit().putBoolean("fcm_synced", true).apply()
            return
        }

        // Every non-zero id, including 1, takes the same initialization path; only 0 writes the
        // preference.
        if (taskId != 1) {
            ContextUtils.initialize(activity.applicationContext)
            return
        }

        ContextUtils.initialize(activity.applicationContext)
    }
}
