/*
 * Drives the same launch path the tests use. A launcher intent goes into SplashActivity, and the
 * intent Splash starts becomes MainActivity's. Every test class here shares launch. start only
 * prints which URL the web view ended up with.
 */
package ir.fendemex.app

import android.content.Intent
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app in its host, Robolectric, as a launcher would: `mvn test -Dtest=AppLauncher
 * [-Durl=...]`. Its name is outside surefire's test patterns, so only that command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val main = launch(System.getProperty("url")).get()
        println("Started ${main.javaClass.name}, web view loaded ${shadowOf(main.webView).lastLoadedUrl}")
    }

    companion object {
        /** Creates the manifest's FirebaseInitProvider, then starts Splash and follows it into MainActivity. */
        fun launch(url: String? = null): ActivityController<MainActivity> {
            // Clears FirebaseApp instances left by an earlier launch in the same JVM. This lets
            // the provider below initialize the default app again instead of failing on a
            // duplicate.
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ir.fendemex.app.firebaseinitprovider")
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            if (url != null) launcher.putExtra("extra_url", url)
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
            // Whatever intent Splash started, including any extra_url it forwarded, becomes
            // MainActivity's launch intent.
            val next = shadowOf(splash).nextStartedActivity
            return Robolectric.buildActivity(MainActivity::class.java, next).setup()
        }
    }
}
