/*
 * Checks small listener and handler classes against a launched MainActivity. They cover web view
 * downloads, the file chooser result path, the failure toast and the fragment container exception
 * messages. Robolectric shadows of DownloadManager and Toast let the tests read what was enqueued
 * and shown.
 */
package ir.fendemex.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import app.fragment.errors.FragmentContainerException
import app.fragment.errors.FragmentException
import app.webview.ActivityResultHandler
import app.webview.ToastOnFailureListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListenersTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own launch, done on first
     * use.
     */
    private val main by lazy { AppLauncher.launch().get() }

    @Test
    fun downloadsAreEnqueuedUnderTheirFileName() {
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(main.webView).downloadListener
        // The title is the URL's last path segment: .../files/invoice.pdf becomes invoice.pdf.
        listener.onDownloadStart("https://store.example/files/invoice.pdf", "UA", null, "application/pdf", 10)
        assertEquals("invoice.pdf", shadowOf(downloads.getRequest(0)).title)
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        // A blank URL is dropped before any toast, so the count stays at the one toast from
        // invoice.pdf.
        listener.onDownloadStart(" ", "UA", null, null, 0)
        assertEquals(1, ShadowToast.shownToastCount())
        // An ftp URL is not enqueued, so there is still one request, and download_failed is shown
        // instead.
        listener.onDownloadStart("ftp://store.example/a.zip", "UA", null, null, 0)
        assertEquals(1, downloads.requestCount)
        assertEquals(main.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chooserResultReachesThePendingCallbackOnce() {
        val answers = mutableListOf<List<Uri>?>()
        // Records each value the page's callback receives, as a list so arrays compare by content.
        main.fileCallback = ValueCallback { answers += it?.toList() }
        main.cameraImageUri = Uri.parse("content://ir.fendemex.app.fileprovider/captures/cap.jpg")
        val picked = Uri.parse("content://docs/2")
        val handler = ActivityResultHandler(main)
        // The second delivery must be ignored: answers keeps one entry. With data in the result,
        // the picked Uri is used over cameraImageUri, which is cleared anyway.
        repeat(2) { handler.onActivityResult(ActivityResult(Activity.RESULT_OK, Intent().setData(picked))) }
        assertEquals(listOf(listOf(picked)), answers)
        assertNull(main.cameraImageUri)
    }

    @Test
    fun failureToastOnlyWhenAsked() {
        // false means the failure is swallowed silently; true shows action_failed.
        ToastOnFailureListener(false, main).onFailure(Exception("no update"))
        assertEquals(0, ShadowToast.shownToastCount())
        ToastOnFailureListener(true, main).onFailure(Exception("no update"))
        assertEquals(main.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fragmentContainerExceptionNamesHowTheFragmentWasAdded() {
        val fragment = Fragment()
        val container = FrameLayout(main)
        // A third argument of 1 gives the not-a-FragmentContainerView message, and 0 gives the
        // <fragment> tag message.
        assertEquals(
            "Attempting to add fragment $fragment to container $container which is not a FragmentContainerView",
            FragmentContainerException(fragment, container, 1).message,
        )
        // Typed as the base FragmentException to show that fragment is exposed there, while
        // container needs the subclass.
        val tag: FragmentException = FragmentContainerException(fragment, container, 0)
        assertEquals("Attempting to use <fragment> tag to add fragment $fragment to container $container", tag.message)
        assertSame(fragment, tag.fragment)
        assertSame(container, (tag as FragmentContainerException).container)
    }
}
