/*
 * Handles incoming FCM messages and token refreshes. For a message, each field comes from the data
 * payload first, then the notification block, then a fixed default, and the result goes to
 * AppConfig.showNotification. For a new token, the token is stored under fcm_token, fcm_synced is
 * reset to false, and SyncTokenTask starts on a new background thread with that token.
 */
package ir.fendemex.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import storage.PrefsHolder
import sync.SyncTokenTask
import util.AppConfig

/**
 * سرویس دریافت پیام‌های FCM.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = data["title"] ?: message.notification?.title ?: getString(R.string.app_name)
        val body = data["body"] ?: message.notification?.body ?: ""
        // url takes precedence over link; if neither is present, the site root is used.
        val link = data["url"] ?: data["link"] ?: "https://store.example/"
        val image = data["image"] // اختیاری
        val channel = data["channel"] ?: "sa_default"

        // نمایش نوتیف
        AppConfig.showNotification(this, title, body, link, image, channel)
    }

    override fun onNewToken(token: String) {
        Log.d("FCM", "FCM token refreshed")
        // Store token
        val prefs = PrefsHolder(this).preferences
        prefs.edit().putString("fcm_token", token).apply()
        // Mark for re-sync
        prefs.edit().putBoolean("fcm_synced", false).apply()
        val syncPrefs = PrefsHolder(this)
        syncPrefs.preferences.edit().putString("fcm_token", token).apply()
        Thread(SyncTokenTask(10, token, syncPrefs)).start()
    }
}
