/*
 * Exercises MainActivity as launched through AppLauncher. It covers which URL the web view loads,
 * back handling, runtime permissions, inset padding, the startup tasks and the repeating cookie
 * flush. Results come from Robolectric shadows, so lastLoadedUrl is only what loadUrl was handed.
 */
package ir.fendemex.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.webview.StartupTask
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.ContextUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://store.example/"

    private fun loaded(main: MainActivity) = shadowOf(main.webView).lastLoadedUrl

    @Test
    fun launcherLoadsStoreUrlsAndOtherwiseTheHomePage() {
        // Host matching ignores case and accepts subdomains of store.example, so
        // Shop.Store.example passes and loads unchanged.
        assertEquals("https://Shop.Store.example/p/1", loaded(AppLauncher.launch("https://Shop.Store.example/p/1").get()))
        // notstore.example ends in the same text but is not a subdomain, so the home page loads.
        assertEquals(home, loaded(AppLauncher.launch("https://notstore.example/p/1").get()))
        // A blank extra also falls back to the home page.
        assertEquals(home, loaded(AppLauncher.launch(" ").get()))
    }

    @Test
    fun newIntentLoadsOnlyStoreUrls() {
        val controller = AppLauncher.launch()
        controller.newIntent(Intent().putExtra("extra_url", "https://store.example/cart"))
        controller.newIntent(Intent().putExtra("extra_url", "https://store.example.net/cart"))
        controller.newIntent(Intent().putExtra("extra_url", ""))
        // Of three new intents only the first is a store URL. store.example.net and an empty
        // string are ignored, so the cart page stays last loaded.
        assertEquals("https://store.example/cart", loaded(controller.get()))
    }

    @Test
    fun recreatedActivityLoadsNothingAndCountsAnotherLaunch() {
        // After recreate, nothing is loaded into the new web view. launch_count still counts both
        // creations, giving 2.
        val controller = AppLauncher.launch("https://store.example/a").recreate()
        assertNull(loaded(controller.get()))
        assertEquals(2, controller.get().prefs.preferences.getInt("launch_count", 0))
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val main = AppLauncher.launch().get()
        shadowOf(main.webView).setCanGoBack(true)
        // Back asks the web view first and finishes the activity only once it can't go back.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertFalse(main.isFinishing)
        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
        shadowOf(main.webView).setCanGoBack(true)
        // Even after finish was requested, back with history still calls goBack, bringing the
        // count to 2.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(main.webView).goBackInvocations)
    }

    @Test
    fun permissionsAreAskedOnlyWhenNotGranted() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(Manifest.permission.CAMERA)
        // CAMERA is granted beforehand, so only POST_NOTIFICATIONS is requested. Once both are
        // granted, no request is made at all.
        val requested = shadowOf(AppLauncher.launch().get()).lastRequestedPermission.requestedPermissions
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requested)
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(AppLauncher.launch().get()).lastRequestedPermission)
    }

    @Test
    fun rootPaddingIsTheLargerOfSystemBarsAndCutoutPerSide() {
        val root = AppLauncher.launch().get().findViewById<View>(R.id.rootLayout)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(16, 32, 0, 0))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        // Each side takes the larger of the two inset types. Left is max(0,16)=16, top is
        // max(24,32)=32, right is 0 and bottom is max(48,0)=48.
        assertEquals(listOf(16, 32, 0, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun startupTasksMarkTheTokenSyncedOrKeepTheContext() {
        val main = AppLauncher.launch().get()
        // Task 0 marks the token synced. Task 1 stores the application context, not the activity,
        // in ContextUtils.
        StartupTask(main, 0).run()
        assertTrue(main.prefs.preferences.getBoolean("fcm_synced", false))
        StartupTask(main, 1).run()
        assertSame(main.applicationContext, ContextUtils.applicationContext)
    }

    @Test
    fun deferredActionRepeatsWhileResumedAndIsGoneAfterPause() {
        val controller = AppLauncher.launch()
        val main = controller.get()
        // Idling five seconds of main-looper time runs the delayed posts that are due. The action
        // is then queued again, and pause removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(main.mainHandler.hasCallbacks(main.pendingRunnable))
        controller.pause()
        assertFalse(main.mainHandler.hasCallbacks(main.pendingRunnable))
    }
}
