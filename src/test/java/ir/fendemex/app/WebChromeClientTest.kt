/*
 * Drives the WebChromeClient installed on MainActivity's web view. It covers pop-up windows, site
 * permission prompts, the file chooser and its camera option. callback collects what the page
 * would receive, so the order and number of answers show whether each chooser call is answered
 * exactly once.
 */
package ir.fendemex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebChromeClientTest {
    private val main by lazy { AppLauncher.launch().get() }
    private val chrome by lazy { shadowOf(main.webView).webChromeClient }
    private val answers = mutableListOf<List<Uri>?>()
    /**
     * Arrays become lists so answers compare by content. A null array stays null.
     */
    private val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }

    /**
     * A chooser request that accepts only type. createIntent returns a plain GET_CONTENT intent
     * for it.
     */
    private fun params(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
    }

    @Test
    fun popUpWindowsLoadTheirLinksInTheMainWebView() {
        val transport = main.webView.WebViewTransport()
        // Returning true means a new web view was put into the transport and the message was sent.
        assertTrue(chrome.onCreateWindow(main.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        // The pop-up loads nothing itself: a store link is handed to the main web view and the
        // override returns true.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://store.example/pay")))
        assertEquals("https://store.example/pay", shadowOf(main.webView).lastLoadedUrl)
        // An outside link leaves the main web view on the pay page and starts an ACTION_VIEW
        // activity instead.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://other.example/")))
        assertEquals("https://store.example/pay", shadowOf(main.webView).lastLoadedUrl)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        // A message whose obj is not a WebViewTransport is refused with false.
        assertFalse(chrome.onCreateWindow(main.webView, false, true, Message.obtain()))
    }

    @Test
    fun sitePermissionRequestsAreRefused() {
        var geolocation: List<Any?>? = null
        chrome.onGeolocationPermissionsShowPrompt("https://store.example") { origin, allow, retain ->
            geolocation = listOf(origin, allow, retain)
        }
        // Geolocation is answered at once, with allow false and retain false.
        assertEquals(listOf("https://store.example", false, false), geolocation)
        var denied = false
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://store.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) {}
            override fun deny() { denied = true }
        })
        // Requests for camera or other resources are denied and never granted.
        assertTrue(denied)
    }

    @Test
    fun pickedFileReachesThePageOnceAndCancelGivesNull() {
        val picked = Uri.parse("content://docs/1")
        assertTrue(chrome.onShowFileChooser(main.webView, callback, params("*/*")))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // receiveResult feeds the chooser's answer back through the activity's result path.
        // Afterwards fileCallback is cleared.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertNull(main.fileCallback)
        chrome.onShowFileChooser(main.webView, callback, params("*/*"))
        // Cancelling delivers null to the page.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        chrome.onShowFileChooser(main.webView, callback, params("*/*"))
        // Opening a chooser while one is pending answers the pending callback with null. That
        // leaves answers as picked, null, null.
        chrome.onShowFileChooser(main.webView, callback, params("*/*"))
        assertEquals(listOf(listOf(picked), null, null), answers)
    }

    @Test
    fun imageChooserOffersTheCameraAndReturnsItsPicture() {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(main.webView, callback, params("image/*"))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The capture target is a content Uri under the app's fileprovider authority.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ir.fendemex.app.fileprovider", output.authority)
        // RESULT_OK with no data is treated as a camera capture, so the page receives the output
        // Uri.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(output)), answers)
    }
}
