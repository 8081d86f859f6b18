/*
 * Feeds data messages straight to MyFirebaseMessagingService.onMessageReceived and inspects what
 * NotificationManager was asked to post. shown finds a notification by its body text. extraUrl
 * reads the extra_url of the intent the notification would open.
 */
package ir.fendemex.app

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("store@fcm.example").setData(mapOf(*data)).build())

    /**
     * single fails the test if no notification, or more than one, has this body.
     */
    private fun shown(body: String) = shadowOf(manager).allNotifications
        .single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == body }

    private fun Notification.extraUrl() = shadowOf(contentIntent).savedIntent.getStringExtra("extra_url")

    @Test
    fun dataFieldsWinOverTheNotificationBlock() {
        // The gcm.n.* keys with gcm.n.e=1 are how the Firebase SDK builds a notification block
        // from message data. The data fields title, url and link sit alongside it.
        receive(
            "gcm.n.e" to "1", "gcm.n.title" to "Block title", "gcm.n.body" to "Block body",
            "title" to "Sale", "url" to "https://store.example/sale", "link" to "https://store.example/other",
        )
        // The block's body is used because data has none. The data title still beats the block
        // title, and url beats link.
        val notification = shown("Block body")
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("https://store.example/sale", notification.extraUrl())
        // The default channel sa_default is created on first use and named from
        // notification_channel_name.
        assertEquals(app.getString(R.string.notification_channel_name), manager.getNotificationChannel("sa_default").name)
    }

    @Test
    fun eachMessageGetsItsOwnNotificationWithDefaultsAndNoUnfetchableImage() {
        // A file URL that can't be opened makes fetchBitmap return null, so the notification is
        // still posted.
        receive("body" to "First", "image" to "file:///no/such/picture.png")
        receive("body" to "Second")
        // Two notifications are posted, not one replaced, because each message takes a new id.
        assertEquals(2, shadowOf(manager).allNotifications.size)
        val first = shown("First")
        // With no title and no url in the data, app_name and the store home page are used.
        assertEquals(app.getString(R.string.app_name), first.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("https://store.example/", first.extraUrl())
        // A null EXTRA_TEMPLATE shows no style was applied, so no big picture was attached.
        assertNull(first.extras.getString(Notification.EXTRA_TEMPLATE))
    }
}
