/*
 * Repeats by reposting this same instance, so removing this one Runnable from mainHandler stops
 * the whole cycle. Its first run has to be started by its owner.
 */
package tasks

import android.webkit.CookieManager
import ir.fendemex.app.MainActivity

/**
 * Writes the web view's cookies to storage, so a signed-in session survives the process being
 * killed in the background, then posts itself again on the activity's main handler after
 * [delaySeconds]. MainActivity removes it in onPause.
 */
class DeferredAction(
    private val activity: MainActivity,
    private val delaySeconds: Int,
) : Runnable {
    override fun run() {
        CookieManager.getInstance().flush()
        activity.mainHandler.postDelayed(this, delaySeconds * 1000L)
    }
}
