/*
 * Wraps one SharedPreferences handle. Callers read and write keys such as fcm_token, fcm_synced
 * and launch_count through preferences.
 */
package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the app's one private preferences file. Every holder, made from any Context, opens the
 * same file, so the activity, the startup tasks and the messaging service see one another's values.
 */
class PrefsHolder(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
}
