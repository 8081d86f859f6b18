/*
 * Checks the WebViewClient installed on MainActivity's web view. It covers which links stay
 * inside, how outside schemes and intent: URLs are launched, the offline fallback on load errors,
 * SSL refusal, and the progress bar and pull-to-refresh wiring. Each test launches its own
 * activity lazily and reads outcomes from shadows.
 */
package ir.fendemex.app

import android.content.Intent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    private val main by lazy { AppLauncher.launch().get() }
    private val web by lazy { main.webView }
    private val client by lazy { shadowOf(web).webViewClient }
    private val offline = "file:///android_asset/offline.html"
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun storeLinksStayAndOthersOpenOutside() {
        // Launching may already have started activities, so the queue is cleared before
        // nextStartedActivity is checked.
        shadowOf(main).clearNextStartedActivities()
        // A store subdomain returns false, so the web view loads it and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.store.example/p")))
        assertNull(shadowOf(main).nextStartedActivity)
        // tel opens the dialer and mailto a mail app. Any other host, even evil-store.example,
        // opens in a viewer. Each of these returns true.
        for ((url, action) in listOf(
            "tel:021123" to Intent.ACTION_DIAL,
            "mailto:help@store.example" to Intent.ACTION_SENDTO,
            "https://evil-store.example/" to Intent.ACTION_VIEW,
        )) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            assertEquals(action, shadowOf(main).nextStartedActivity.action)
        }
        // intent: URLs are parsed, then marked BROWSABLE and stripped of their component and
        // selector. The link thus says what to do but not which activity runs it.
        client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;component=com.example/.Scan;SEL;action=x;end"))
        val parsed = shadowOf(main).nextStartedActivity
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(parsed.component)
        assertNull(parsed.selector)

        // checkActivities makes startActivity throw when nothing resolves. The client catches that
        // and shows toast_no_app.
        shadowOf(main.application).checkActivities(true)
        client.shouldOverrideUrlLoading(web, request("tel:021123"))
        assertEquals(main.getString(R.string.toast_no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainFrameErrorLoadsTheOfflinePageOnceUntilTheNextHttpPage() {
        // Errors on sub-resources are ignored, so the initial home load stays the last URL.
        client.onReceivedError(web, request("https://store.example/a.png", mainFrame = false), error)
        assertEquals("https://store.example/", shadowOf(web).lastLoadedUrl)
        // A main-frame error swaps in the offline asset.
        client.onReceivedError(web, request("https://store.example/"), error)
        assertEquals(offline, shadowOf(web).lastLoadedUrl)
        // Once the offline page has started, the next main-frame error does nothing. This keeps an
        // error from looping into reloading the offline page.
        client.onPageStarted(web, offline, null)
        web.loadUrl("https://store.example/b")
        client.onReceivedError(web, request("https://store.example/b"), error)
        assertEquals("https://store.example/b", shadowOf(web).lastLoadedUrl)
        // Starting a new http page re-arms the fallback, so the next error shows the offline page
        // again.
        client.onPageStarted(web, "https://store.example/b", null)
        client.onReceivedError(web, request("https://store.example/b"), error)
        assertEquals(offline, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun sslErrorIsCancelledWithAToast() {
        var cancelled = false
        // The page is never continued over a bad certificate. Passing null shows the client needs
        // none of the error's details.
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
        assertEquals(main.getString(R.string.ssl_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun progressBarShowsWhileLoadingAndPullToRefreshReloads() {
        val chrome = shadowOf(web).webChromeClient
        // Progress 0 and 100 hide the bar, and values in between show it.
        for ((progress, visibility) in listOf(0 to View.GONE, 1 to View.VISIBLE, 99 to View.VISIBLE, 100 to View.GONE)) {
            chrome.onProgressChanged(web, progress)
            assertEquals(visibility, main.progressBar.visibility)
        }
        main.progressBar.visibility = View.VISIBLE
        main.swipeRefresh.isRefreshing = true
        // Finishing a page hides the bar and stops the refresh spinner, whatever state they were
        // in.
        client.onPageFinished(web, "https://store.example/")
        assertEquals(View.GONE, main.progressBar.visibility)
        assertFalse(main.swipeRefresh.isRefreshing)

        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // mListener field. A rename of that field in the library would break this test.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(main.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // Pull-to-refresh reloads the current page rather than loading a new URL.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }
}
