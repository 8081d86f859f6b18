package app.webview

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * Ads initialization status is ignored.
 */
class AdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        // Nothing to do once the ads SDK has initialized.
    }
}
