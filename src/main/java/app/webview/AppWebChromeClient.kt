/*
 * Serves the page's browser-level requests. File uploads go through the activity's launcher and
 * its shared file callback. Pop-ups open in a new web view with a mode 1 client. Load progress
 * drives the progress bar, and every geolocation and media permission request is denied.
 */
package app.webview

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import ir.fendemex.app.MainActivity

class AppWebChromeClient(
    private val activity: MainActivity,
): WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        val cb = activity.fileCallback
        if (cb != null) {
            // Any callback still pending is answered with null so it is not left open when
            // replaced.
            cb.onReceiveValue(null)
        }
        activity.fileCallback = filePathCallback

        return try {
            val intent = MainActivity.createFileChooserIntent(activity, fileChooserParams)
            activity.fileChooserLauncher.launch(intent)
            true
        } catch (_: Exception) {
            // On failure the callback is dropped and false is returned, leaving the request to
            // WebView's default handling.
            activity.fileCallback = null
            false
        }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Refuses without retaining the choice, so the page is asked again next time.
        callback?.invoke(origin, false, false)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.deny()
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Without a transport there is nowhere to attach a new window, so creation is refused.
        val transport = resultMsg.obj as? WebView.WebViewTransport
        if (transport == null) {
            return false
        }

        val popUpView = WebView(activity)
        popUpView.webViewClient = AppWebViewClient(activity, 1)
        transport.webView = popUpView

        // Delivers the transport so the new window loads in popUpView, whose mode 1 client
        // redirects its navigation.
        resultMsg.sendToTarget()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.progressBar.progress = newProgress
        // Visible only while loading is partly done: 45 shows the bar, while 0 and 100 hide it.
        activity.progressBar.visibility =
           if (newProgress in 1..99) View.VISIBLE else View.GONE
    }
}
