package ir.fendemex.app

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * Splash Screen — بعد از آن به MainActivity می‌رود.
 * - Splash API (Android 12+) با fallback برای نسخه‌های قبلی
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // نصب Splash (باید قبل از super.onCreate باشد)
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)

        // کنترل نگه‌داری Splash
        var ready = true
        splash.setKeepOnScreenCondition { ready }

        // برو به MainActivity با همان extras و action
        val intent = Intent(this, MainActivity::class.java)
        // Extras and action are copied so "extra_url" reaches MainActivity.
        intent.putExtras(getIntent())
        intent.action = getIntent().action
        startActivity(intent)
        // The condition lambda reads this captured variable. Setting it false lets the splash go
        // once MainActivity has been started.
        ready = false
        finish()
    }
}
