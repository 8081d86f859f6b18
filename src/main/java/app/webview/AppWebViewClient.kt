package app.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import ir.fendemex.app.MainActivity
import ir.fendemex.app.R

/**
 * Mode 0 drives the main web view; any other mode is used for pop-up windows and
 * forwards their navigation through the main web view's rules.
 */
class AppWebViewClient(
    private val activity: MainActivity,
    private val mode: Int,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Pop-up windows never navigate themselves; every link they open goes through the main web
        // view's rules: site links load there, the rest open outside. The pop-up is then destroyed.
        if (mode != 0) {
            val mainWebView = activity.webView
            if (!AppWebViewClient(activity, 0).shouldOverrideUrlLoading(mainWebView, request)) {
                mainWebView.loadUrl(request.url.toString())
            }
            activity.mainHandler.post { view.destroy() }
            return true
        }
        val uri = request.url
        val scheme = uri.scheme?.lowercase()

        // Only http(s) links to the site itself stay in the web view.
        val passThrough = when (scheme) {
            "http", "https" -> {
                // A blank host counts as missing. "Store.example" matches, but
                // "evil-store.example" does not, because suffixes need the leading dot.
                val host = uri.host?.takeIf { it.isNotBlank() }?.lowercase()?.trim()
                host == "store.example" || host?.endsWith(".store.example") == true
            }
            else -> false
        }

        // Returning false lets the web view load the page; everything else, including non-http
        // schemes, is handed to openExternalLink.
        return if (passThrough) false else {
            activity.openExternalLink(uri)
            true
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        if (mode == 0) {
            // Sub-resource failures such as images or scripts never replace the page.
            if (!request.isForMainFrame) return
            // Load the offline page only once until the next http page starts.
            if (!activity.offlinePageShown) {
                activity.offlinePageShown = true
                activity.webView.loadUrl("file:///android_asset/offline.html")
            }
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        if (mode == 0) {
            if (handler != null) {
                // The load is always cancelled, never proceeded, for the main web view.
                handler.cancel()
            }
            Toast.makeText(activity, R.string.ssl_error, Toast.LENGTH_LONG).show()
            return
        }
        super.onReceivedSslError(view, handler, error)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (mode != 0) {
            super.onPageFinished(view, url)
            return
        }
        super.onPageFinished(view, url)
        activity.progressBar.visibility = View.GONE
        activity.swipeRefresh.isRefreshing = false

        // A token is requested after every finished page, so the token preference is rewritten on
        // each load.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            ActivityResultHandler(activity)
        )
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (mode != 0) {
            super.onPageStarted(view, url, favicon)
            return
        }
        super.onPageStarted(view, url, favicon)
        activity.progressBar.visibility = View.VISIBLE

        val isHttp = url?.startsWith("http") == true

        // Resets offlinePageShown only for http(s) pages, so loading offline.html itself does not
        // rearm the offline fallback.
        if (isHttp) {
            activity.offlinePageShown = false
        }
    }
}
