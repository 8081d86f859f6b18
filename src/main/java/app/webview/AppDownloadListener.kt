/*
 * Turns a web view download into a DownloadManager job that carries the page's cookies and user
 * agent, names the file from the URL, content disposition and MIME type, and reports the start or
 * the failure with a short toast.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import ir.fendemex.app.MainActivity
import ir.fendemex.app.R

class AppDownloadListener(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // Null or blank URLs are dropped silently, with no toast.
        if (url.isNullOrBlank()) return

        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)

            val req = DownloadManager.Request(Uri.parse(url))
            req.setMimeType(mimetype)
            // Sends the web view's cookies for this URL so downloads behind a login session still
            // work; an empty header is sent when there are none.
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
            req.addRequestHeader("User-Agent", userAgent ?: "")
            req.setTitle(fileName)
            req.setDescription(activity.getString(R.string.download_notification_desc))
            req.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // From Android 10 on, the file goes to the public Downloads folder; older versions use
            // the app's own external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            } else {
                req.setDestinationInExternalFilesDir(
                    activity,
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
            }

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Reached on any exception, such as the request rejecting a non-http(s) URL, so the
            // failure shows a toast instead of crashing.
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
