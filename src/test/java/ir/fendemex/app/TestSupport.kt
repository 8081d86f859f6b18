/*
 * Helpers shared by the client tests: a fixed fake request, and a polling wait for results written
 * by background threads.
 */
package ir.fendemex.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.fail

/** A web view request for [url], as the engine hands it to the clients. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    // Every request is a user-initiated, non-redirect GET with no headers. Only the URL and the
    // main-frame flag vary.
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Waits up to ten seconds for work on another thread. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in time")
        // Polls every 20 ms. The deadline is checked only after a failed condition, so a condition
        // that turns true at the last moment still passes.
        Thread.sleep(20)
    }
}
