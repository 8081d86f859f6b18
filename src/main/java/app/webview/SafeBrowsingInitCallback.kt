/*
 * Receives the boolean result of starting safe browsing. Only a false result is logged, under the
 * MainActivity tag.
 */
package app.webview

import android.util.Log
import android.webkit.ValueCallback

/**
 * Logs a warning when safe browsing could not start; startup goes on either way.
 */
class SafeBrowsingInitCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean) {
        if (!value) Log.w("MainActivity", "safe browsing init failed")
    }
}
