/*
 * The context is set through initialize. @Volatile lets other threads see the stored context
 * without locking.
 */
package utils

import android.content.Context

/**
 * Keeps the application context for the life of the process.
 */
object ContextUtils {
    @Volatile
    var applicationContext: Context? = null
        private set

    fun initialize(context: Context) {
        applicationContext = context
    }
}
