/*
 * Runs the token upload against a local StoreBackend, which AppConfig finds through the system
 * property it reads on every send. The property is set before each test and cleared after. That
 * way, later tests see the built-in endpoint again.
 */
package ir.fendemex.app

import app.webview.ActivityResultHandler
import backend.StoreBackend
import com.google.android.gms.tasks.Tasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.PrefsHolder
import sync.SyncTokenTask
import util.AppConfig

@RunWith(RobolectricTestRunner::class)
class TokenSyncTest {
    private val backend = StoreBackend()

    @Before
    fun pointAtBackend() {
        System.setProperty(AppConfig.TOKEN_ENDPOINT_PROPERTY, backend.tokenEndpoint())
    }

    @After
    fun stopBackend() {
        backend.close()
        System.clearProperty(AppConfig.TOKEN_ENDPOINT_PROPERTY)
    }

    @Test
    fun pageFinishTokenIsStoredAndSentUntilSynced() {
        val main = AppLauncher.launch().get()
        val prefs = main.prefs.preferences
        // With fcm_synced already true, onComplete stores the new token under fcm_token, but the
        // backend list at the end shows it is not sent.
        prefs.edit().putBoolean("fcm_synced", true).apply()
        ActivityResultHandler(main).onComplete(Tasks.forResult("token-0"))
        assertEquals("token-0", prefs.getString("fcm_token", null))
        prefs.edit().putBoolean("fcm_synced", false).apply()
        ActivityResultHandler(main).onComplete(Tasks.forResult("token-1"))
        // The send happens on another thread, so the test polls until the flag flips, then expects
        // only token-1 at the backend.
        waitUntil { prefs.getBoolean("fcm_synced", false) }
        assertEquals(listOf("token-1"), backend.tokens)
    }

    @Test
    fun refreshedTokenIsSentAndSeenByTheActivity() {
        val main = AppLauncher.launch().get()
        // The service writes through its own PrefsHolder, yet the activity sees both token and
        // flag, because both open the one shared preferences file.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-2")
        waitUntil { main.prefs.preferences.getBoolean("fcm_synced", false) }
        assertEquals(listOf("token-2"), backend.tokens)
        assertEquals("token-2", main.prefs.preferences.getString("fcm_token", null))
    }

    @Test
    fun refusedOrUnreachableSyncLeavesTheTokenUnsynced() {
        val holder = PrefsHolder(RuntimeEnvironment.getApplication())
        // A blank token is sent as token=+ and refused with 400, so nothing is marked. Closing the
        // backend then makes the next send fail to connect.
        SyncTokenTask(10, " ", holder).run()
        backend.close()
        SyncTokenTask(10, "token-3", holder).run()
        assertFalse(holder.preferences.getBoolean("fcm_synced", false))
    }
}
