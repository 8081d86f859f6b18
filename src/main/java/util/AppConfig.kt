/*
 * Resolves where token uploads go and builds one notification per incoming message. Each
 * showNotification call makes sure the channel exists and takes a fresh id. The notification and
 * its PendingIntent share that id. If an image URL is given, the call downloads it before posting.
 */
package util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import ir.fendemex.app.MainActivity
import ir.fendemex.app.R
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * The store backend's token endpoint, and the notifications shown for FCM messages.
 */
object AppConfig {
    /** A run or test points the token endpoint elsewhere with this system property. */
    const val TOKEN_ENDPOINT_PROPERTY = "app.tokenEndpoint"

    // Each message gets its own notification id, so a second one doesn't replace the first.
    private val notificationIds = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

    /**
     * The property is read on every call, so setting or clearing it takes effect for the next
     * send.
     */
    fun tokenEndpoint(): String =
        System.getProperty(TOKEN_ENDPOINT_PROPERTY) ?: "https://store.example/api/fcm-token"

    /**
     * Posts a notification on [channel] (created when missing) that opens MainActivity with
     * `extra_url` = [link]. An [image] that can be fetched is shown as a big picture; this runs
     * off the main thread.
     */
    fun showNotification(
        context: Context,
        title: String,
        body: String,
        link: String,
        image: String?,
        channel: String,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O. Older versions skip this block, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    channel,
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
        }
        // incrementAndGet keeps ids distinct even when messages are handled on several threads at
        // once.
        val id = notificationIds.incrementAndGet()
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("extra_url", link)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Using id as the request code gives each message its own PendingIntent. With one shared
        // code, FLAG_UPDATE_CURRENT would rewrite the extra_url of earlier notifications to the
        // newest link.
        val contentIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        // A null image, or a null bitmap from a failed or undecodable fetch, leaves the plain text
        // style.
        image?.let { fetchBitmap(it) }?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
        }
        manager.notify(id, builder.build())
    }

    /**
     * Every Exception is caught, so a bad URL, an unreachable host or a missing file gives null
     * and the notification is still posted. decodeStream also returns null for data that is not an
     * image.
     */
    private fun fetchBitmap(url: String): Bitmap? = try {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Log.w("FCM", "notification image not fetched", e)
        null
    }
}
