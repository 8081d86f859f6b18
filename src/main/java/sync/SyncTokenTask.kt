/*
 * Uploads one token and records success in the shared preferences. The companion send does the
 * blocking HTTP work. tasks.SyncTokenTask also calls send and records success its own way.
 */
package sync

import android.util.Log
import storage.PrefsHolder
import util.AppConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends a refreshed FCM token to the store's backend; on a 2xx answer marks it as synced in
 * [prefs]. Anything else leaves fcm_synced false, so the next token or finished page tries again.
 */
class SyncTokenTask(
    private val timeoutSeconds: Int,
    private val token: String,
    private val prefs: PrefsHolder,
) : Runnable {

    override fun run() {
        if (send(token, timeoutSeconds)) {
            prefs.preferences.edit().putBoolean("fcm_synced", true).apply()
        }
    }

    companion object {
        /**
         * POSTs the form field `token` to [AppConfig.tokenEndpoint], waiting at most
         * [timeoutSeconds] to connect and to read. True only for a 2xx answer.
         */
        fun send(token: String, timeoutSeconds: Int): Boolean {
            return try {
                val conn = URL(AppConfig.tokenEndpoint()).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    // Seconds become milliseconds, so 10 gives 10000. HttpURLConnection treats 0
                    // as no timeout at all.
                    conn.connectTimeout = timeoutSeconds * 1000
                    conn.readTimeout = timeoutSeconds * 1000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use {
                        // URL-encoding keeps characters like & or = from splitting the form. A
                        // blank " " goes out as token=+, which the test backend decodes as blank
                        // and refuses.
                        it.write("token=${URLEncoder.encode(token, "UTF-8")}".toByteArray())
                    }
                    // Reading responseCode sends the request and waits for the answer. A 400 or
                    // 500 gives false here without throwing.
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                Log.w("FCM", "token sync failed", e)
                false
            }
        }
    }
}
