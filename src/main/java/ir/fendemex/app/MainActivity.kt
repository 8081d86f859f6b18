/*
 * Shows the store site in a full-screen WebView and connects it to ads, push tokens, runtime
 * permissions, in-app updates and review prompts. onCreate runs in a fixed order: views are bound
 * before insets, WebView settings and ads use them, then permissions, the update check and the
 * launch counter run, and the first URL loads last, once the WebView clients are attached. The
 * file chooser splits its state across two places: createFileChooserIntent stores cameraImageUri,
 * and fileChooserLauncher's handler reads it and answers fileCallback. onResume and onPause pair
 * the WebView lifecycle with posting and removing pendingRunnable.
 */
package ir.fendemex.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.webview.AdsInitListener
import app.webview.AppDownloadListener
import app.webview.AppWebChromeClient
import app.webview.AppWebViewClient
import app.webview.SafeBrowsingInitCallback
import app.webview.StartupTask
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.ktx.isImmediateUpdateAllowed
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import storage.PrefsHolder
import tasks.DeferredAction

/**
 * Activity اصلی — سایت را در WebView نمایش می‌دهد.
 *
 * Edge-to-Edge:
 *  - setDecorFitsSystemWindows(window, false) در onCreate
 *  - WindowInsets listener روی root که insets را به‌صورت padding اعمال می‌کند.
 *
 * Runtime Permissions:
 *  - POST_NOTIFICATIONS (API 33+)
 *  - CAMERA
 *
 * In-App Update:
 *  - برای immediate flow از AppUpdateType.IMMEDIATE استفاده شده
 *
 * In-App Review:
 *  - بین launch سوم تا پنجم
 */
class MainActivity : ComponentActivity() {

    // --- WebView core ---
    lateinit var webView: WebView
    /**
     * These lateinit views are assigned only in bindViews, so any access before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var progressBar: ProgressBar
    lateinit var adView: AdView

    // --- Preferences ---
    lateinit var prefs: PrefsHolder

    // --- Callbacks ---
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by createFileChooserIntent when it adds a camera option; the chooser result handler
     * falls back to it when the picker returns no URIs.
     */
    var cameraImageUri: Uri? = null
    var offlinePageShown = false

    val updateRequestCode = 9001

    // --- Result launchers ---
    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            var results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            // If the chosen activity reports success but parseResult finds no URIs, the
            // pre-created cameraImageUri becomes the single result. This can happen when a capture
            // was written to EXTRA_OUTPUT. A cancel leaves results null.
            if (results == null && result.resultCode == RESULT_OK) {
                cameraImageUri?.let { results = arrayOf(it) }
            }
            // WebView expects each file chooser callback to be answered exactly once, so a cancel
            // still passes null, and the reference is dropped so a later result cannot answer it
            // twice.
            fileCallback?.onReceiveValue(results)
            fileCallback = null
        }

    /**
     * The grant results are ignored here; createFileChooserIntent checks CAMERA again at the
     * moment it is needed.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // --- Main-thread dispatcher ---
    val mainHandler = Handler(Looper.getMainLooper())

    // روی resume پست و روی pause حذف می‌شود
    val pendingRunnable: Runnable = DeferredAction(this, 5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-Edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Decor fitting was turned off above, so the content draws behind the system bars, and
        // applyInsets adds the padding back.
        setContentView(R.layout.activity_main)

        // prefs must exist before incrementLaunchCount and the token listener below read it.
        prefs = PrefsHolder(this)

        // bindViews must run first, because every configure step after it uses the lateinit views.
        bindViews()
        applyInsets()
        configureWebView()
        configureAds()
        requestPermissionsIfNeeded()
        checkForUpdate()
        incrementLaunchCount()
        // The initial load comes after configureWebView has attached the clients, so the first
        // page already goes through them.
        handleIntentUrl(savedInstanceState)
        // The token lookup is asynchronous. The stored fcm_token is rewritten only when it
        // differs, and a failed task leaves it unchanged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                val saved = prefs.preferences.getString("fcm_token", null)
                if (token != saved) {
                    prefs.preferences.edit().putString("fcm_token", token).apply()
                }
            }
        }
        Thread(StartupTask(this, 1)).start()
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        adView = findViewById(R.id.adView)
    }

    /**
     * Edge-to-Edge:
     * WindowInsetsCompat را روی root گرفته و به‌صورت padding روی همان view اعمال می‌کنیم.
     */
    private fun applyInsets() {
        val root = findViewById<View>(R.id.rootLayout)
        // The listener runs on every insets dispatch, so the padding is recomputed whenever the
        // bars or the cutout change, such as on rotation.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            // بزرگ‌ترین مقدار بین نوار سیستم و کات‌اوت
            val start = maxOf(systemInsets.left, cutouts.left)
            // Left and right insets become the start and end padding. Example: a landscape device
            // with a 0 px left bar and a 90 px cutout on that side gets 90 px of left padding.
            val end = maxOf(systemInsets.right, cutouts.right)
            val top = maxOf(systemInsets.top, cutouts.top)
            val bottom = maxOf(systemInsets.bottom, cutouts.bottom)

            v.setPadding(start, top, end, bottom)

            insets
        }
    }

    /**
     * تنظیمات WebView.
     */
    private fun configureWebView() {
        val settings = webView.settings

        // --- Core ---
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // With a wide viewport and overview mode, pages without a viewport tag are laid out wide
        // and zoomed out to fit the screen.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        // --- Media ---
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.mediaPlaybackRequiresUserGesture = true
        // With multiple windows supported, window.open and target=_blank requests go to the chrome
        // client's onCreateWindow instead of loading in this view.
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)

        // --- Caching & network ---
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.allowFileAccess = false
        settings.allowContentAccess = true

        // --- Security ---
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // --- User-Agent ---
        settings.userAgentString = settings.userAgentString + " StoreApp/1.0.0"

        // --- Algorithmic Darkening ---
        // در حالت شب، تیره‌سازی خودکار صفحه مجاز می‌شود
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // The night bits of uiMode are masked and compared, so darkening is allowed only in
            // night mode. The value is set only when configureWebView runs.
            val isDarkMode = (resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, isDarkMode)
        }

        // --- Safe Browsing ---
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            // Safe Browsing starts asynchronously, and its outcome is reported to
            // SafeBrowsingInitCallback.
            WebViewCompat.startSafeBrowsing(this, SafeBrowsingInitCallback())
        }

        // --- Cookies ---
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The third-party cookie setting is per WebView, which is why it takes this webView
        // instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // --- Client classes ---
        webView.webViewClient = AppWebViewClient(this, 0)
        webView.webChromeClient = AppWebChromeClient(this)

        // --- Download listener ---
        webView.setDownloadListener(AppDownloadListener(this))

        // --- Swipe Refresh ---
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // --- Back: برگشت در تاریخچه‌ی WebView ---
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Going back in the page history takes precedence over leaving the activity.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback disables itself and then dispatches back again, so the default
                    // handling runs. While still enabled, this callback would receive the dispatch
                    // again. It is enabled again afterwards, for when the activity only moves to
                    // the background and the user returns.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * AdMob initialization & ad loading.
     */
    private fun configureAds() {
        // Ad setup failures are logged and swallowed, so the WebView keeps working without ads.
        // loadAd is called right after initialize, without waiting for AdsInitListener.
        try {
            MobileAds.initialize(this, AdsInitListener())
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            Log.w("MainActivity", "ads init failed", e)
        }
    }

    private fun requestPermissionsIfNeeded() {
        // Only permissions not yet granted are collected, so nothing is launched when all are
        // granted. POST_NOTIFICATIONS is asked for only on API 33 and above.
        val needed = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA)
        }
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    /**
     * A new update manager is created on each call. The failure listener is empty, so a failed
     * lookup passes silently and the app keeps running.
     */
    private fun checkForUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isImmediateUpdateAllowed) {
                // An immediate flow is started only when an update is available and that type is
                // allowed. The request code is updateRequestCode.
                appUpdateManager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    this,
                    updateRequestCode,
                )
            }
        }.addOnFailureListener { }
    }

    /**
     * Counts every onCreate, so recreation after a configuration change also increments it. With
     * no stored value, the first launch stores 1.
     */
    private fun incrementLaunchCount() {
        val preferences = prefs.preferences
        val current = preferences.getInt("launch_count", 0) + 1
        preferences.edit().putInt("launch_count", current).apply()
    }

    /**
     * When savedInstanceState is non-null, the method returns before loading anything.
     */
    private fun handleIntentUrl(savedInstanceState: Bundle?) {
        val url = intent?.getStringExtra("extra_url")
        if (savedInstanceState != null) return
        if (!url.isNullOrBlank()) {
            // فقط URLهای دامنه‌ی خود سایت اجازه هدایت دارند
            val host = try {
                Uri.parse(url).host?.lowercase()?.trim()
            } catch (_: Exception) {
                null
            }
            // Host check example: store.example and shop.store.example pass, but evilstore.example
            // fails because the suffix test needs the leading dot. Anything rejected or unparsable
            // falls through to the home page.
            if (host != null && (host == "store.example" || host.endsWith(".store.example"))) {
                webView.loadUrl(url)
                return
            }
        }
        // آدرس پیش‌فرض
        webView.loadUrl("https://store.example/")
    }

    /**
     * باز کردن extra_url از intent جدید
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads return this intent instead of the one that first
        // started the activity.
        setIntent(intent)
        val url = intent.getStringExtra("extra_url")
        if (!url.isNullOrBlank()) {
            // فقط URLهای دامنه‌ی خود سایت اجازه هدایت دارند
            val host = try {
                Uri.parse(url).host?.lowercase()?.trim()
            } catch (_: Exception) {
                null
            }
            // Unlike handleIntentUrl, a rejected URL here loads nothing, so the current page stays
            // as it is.
            if (host == null || (host != "store.example" && !host.endsWith(".store.example"))) {
                return // هدایت به مقصد نامعتبر — بلاک شد
            }
            webView.loadUrl(url)
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // One run is posted per resume and removed in onPause, so it runs on the main thread only
        // if the activity is not paused first.
        mainHandler.post(pendingRunnable)
        // بررسی آپدیتی که دانلود شده
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                // If an update has already finished downloading, completeUpdate installs it and
                // restarts the app.
                appUpdateManager.completeUpdate()
            }
        }

        // Review Prompt: بین launch سوم تا پنجم
        if (!prefs.preferences.getBoolean("rated", false)) {
            val launches = prefs.preferences.getInt("launch_count", 0)
            if (launches in 3..5) {
                val manager = ReviewManagerFactory.create(this)
                manager.requestReviewFlow().addOnCompleteListener { t ->
                    if (t.isSuccessful) {
                        manager.launchReviewFlow(this, t.result)
                    }
                }
            }
        }
    }

    override fun onPause() {
        // Removing the runnable first cancels a run that was posted but has not executed yet.
        mainHandler.removeCallbacks(pendingRunnable)
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.webChromeClient = null
        webView.destroy()
        adView.destroy()
        super.onDestroy()
    }

    // ============================================================
    // WebView callback helpers
    // ============================================================

    fun createCameraImageUri(): Uri {
        // The file goes in the app-specific Pictures/captures directory under a timestamped name
        // such as cap_<millis>.jpg. The FileProvider authority <package>.fileprovider has to cover
        // this path, or getUriForFile throws.
        val capturesDir = java.io.File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "captures")
        if (!capturesDir.exists()) capturesDir.mkdirs()
        val file = java.io.File(capturesDir, "cap_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
    }

    fun openExternalLink(uri: Uri) {
        try {
            // The scheme chooses the action. intent: URIs are parsed; tel opens the dialer without
            // placing a call; mailto, sms and smsto use SENDTO; anything else, including a null
            // scheme, uses VIEW.
            val intent = when (uri.scheme?.lowercase()) {
                "intent" -> Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // فقط activityهای BROWSABLE، بدون component و selector صریح
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector and adding BROWSABLE keeps a parsed intent:
                    // URI from naming the activity that handles it.
                    component = null
                    selector = null
                }
                "tel" -> Intent(Intent.ACTION_DIAL, uri)
                "mailto", "sms", "smsto" -> Intent(Intent.ACTION_SENDTO, uri)
                else -> Intent(Intent.ACTION_VIEW, uri)
            }
            // A missing handler and any other failure, such as a parse error from Intent.parseUri,
            // both end in the same toast.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.toast_no_app, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, R.string.toast_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Wraps WebView's own picker intent in a system chooser. When the page accepts images and
         * CAMERA is granted, it also adds a capture option whose output URI is stored on the
         * activity for fileChooserLauncher to read back.
         */
        fun createFileChooserIntent(activity: MainActivity, params: WebChromeClient.FileChooserParams): Intent {
            val chooserIntent = params.createIntent()
            val hasImageFilter = params.acceptTypes.any {
                it.startsWith("image", ignoreCase = true)
            }

            val extraIntents = mutableListOf<Intent>()
            if (hasImageFilter && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
                try {
                    activity.cameraImageUri = activity.createCameraImageUri()
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri)
                        // The write grant lets the camera app save the photo to the FileProvider
                        // URI.
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    extraIntents.add(cameraIntent)
                } catch (e: Exception) {
                    // If preparing the capture fails, the chooser still opens, only without the
                    // camera option.
                    Log.w("MainActivity", "camera intent failed", e)
                }
            }

            return Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, chooserIntent)
                putExtra(Intent.EXTRA_TITLE, params.title)
                if (extraIntents.isNotEmpty()) {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
                }
            }
        }
    }
}
