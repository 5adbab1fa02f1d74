/*
 * Hosts the app's main screen, which joins navigation, a WebView storefront, a bound transfer
 * service, an update prompt and a status bar. onCreate builds the views and binds
 * TransferQueueService; the init block's ServiceConnection then stores the service in
 * Config.transfers, which the download listener, URL handlers and install-result callback all rely
 * on. Downloads and protocol links from the WebView become install tasks in that queue, and queue
 * events are shown through setStatus. The installLocal result callback replays failed installs
 * once, after the install permission may have changed. Native system panels open only after the
 * side-panel instructions are acknowledged, a flag kept in activity preferences.
 */
package quest.side.vr

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.google.android.material.internal.NavigationMenuItemView
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import org.lsposed.hiddenapibypass.HiddenApiBypass
import quest.side.vr.adb.ADB
import quest.side.vr.databinding.ActivityMainBinding
import quest.side.vr.databinding.PromptOpenMenuBinding
import quest.side.vr.models.Callback
import quest.side.vr.models.InstallFile
import quest.side.vr.models.InstallFileType
import quest.side.vr.models.InstallStatus
import quest.side.vr.models.InstallTask
import quest.side.vr.models.OnQueueChangedListener
import quest.side.vr.models.OnQueueListener
import quest.side.vr.models.OnRetryInstallListener
import quest.side.vr.ui.allgames.AllGamesFragment

class MainActivity : AppCompatActivity() {

    var binding: ActivityMainBinding? = null
    /**
     * Assigned in the init block, which runs at construction, so it is already set when onCreate
     * calls BindService.
     */
    lateinit var mConnectionTransfers: ServiceConnection
    /**
     * Set true only in onServiceConnected; UnBindService and the resume-time retry listener act
     * only when it is true.
     */
    var mBoundedTransfer = false
    private val PERMISSION_REQUEST_CODE = 1
    var updateInfo: AppUpdateInfo? = null
    var statusBar: RelativeLayout? = null
    var navigationView: NavigationView? = null
    var statusBarText: TextView? = null
    var updateContainer: ConstraintLayout? = null
    var updateButton: Button? = null
    var updateExitButton: AppCompatImageView? = null
    var TAG = "MainActivity"
    var webView: WebView? = null
    var webToolbar: Toolbar? = null
    var webViewContainer: RelativeLayout? = null
    /**
     * Update dialog popup, built by SetupUpdatePrompt and shown by the update banner's button.
     */
    var popupwindow_obj_install: PopupWindow? = null

    var popup_text: TextView? = null
    var popup_install: Button? = null
    var popup_cancel: Button? = null
    /**
     * Volley image loader for the drawer avatar; its cache keeps every bitmap in a plain map keyed
     * by URL for the life of the activity.
     */
    private var mImageLoader: ImageLoader? = null
    /**
     * lastStatus and lastUpdate throttle setStatus so the same text is not redrawn within five
     * seconds.
     */
    var lastStatus: String? = null
    var lastUpdate: Long = 0
    var debounce: Debounce? = null
    /**
     * Time of the last update check in epoch milliseconds; onResume advances it in memory, but it
     * is saved to prefs only when the user dismisses the update prompt.
     */
    private var _lastUpdateCheck: Long = 0
    /**
     * Main dispatcher, so launched blocks run on the UI thread and may touch views directly.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    private var mAppBarConfiguration: AppBarConfiguration? = null
    var sharedPref: SharedPreferences? = null
    var listener: OnQueueListener? = null
    var doubleBackToExitPressedOnce = false
    var hasRetried: Boolean = false
    /**
     * Remote paths of installs launched through the retry intent, kept so that
     * retryAfterPermissions can launch them again.
     */
    var lastRemotePath: MutableList<String> = mutableListOf<String>()
    /**
     * Pending action run when the user presses continue on the side-panel instructions; each
     * stored callback clears this field itself after it runs.
     */
    var sidePanelContinueCallback: Callback? = null
    var pendingInstall: InstallTask? = null

    /**
     * Relaunches every remembered install through the transfer service, then clears the list, so
     * each path is replayed at most once per call.
     */
    fun retryAfterPermissions() {

        lastRemotePath.forEach {
            Log.d(TAG, "Retrying install of $it")
            Config.transfers!!.LaunchRetryIntent(this, installLocal, it)
        }
        lastRemotePath = mutableListOf<String>()

    }

    /**
     * Order matters: the layout must be inflated before any findViewById, and the web view and
     * update prompt are wired before the permission request, which may leave the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only when the config flag is set does this call install the permissive HTTPS handling;
        // the WebView's SSL error handler reads the same flag.
        if (Config.disableSSL) {
            HttpsTrustManager.allowAllSSL()
        }

        TelemetryService.init(this)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)

        findViewById<View>(R.id.site_title_1).visibility = View.GONE
        findViewById<View>(R.id.site_title_2).visibility = View.GONE

        sharedPref = getSharedPreferences("auth", MODE_PRIVATE)

        TelemetryService.telemetry("load-main")
        // Bitmap cache for NetworkImageView requests, using the shared API request queue.
        mImageLoader = ImageLoader(
            API.getRequestQueue(this),
            object : ImageLoader.ImageCache {
                private val cache = HashMap<String, Bitmap>()

                override fun getBitmap(url: String): Bitmap? {
                    return cache[url]
                }

                override fun putBitmap(url: String, bitmap: Bitmap) {
                    cache[url] = bitmap
                }
            }
        )

        setSupportActionBar(binding!!.appBarMain.toolbar)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        val navController = navHostFragment.navController

        navigationView = binding!!.navView
        // The drawer exists only in some layouts; when present it gets the full set of top-level
        // destinations.
        navigationView?.let { navView ->
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_active),
                    intArrayOf()
                ),
                intArrayOf(Color.rgb(255, 128, 192), Color.rgb(100, 200, 192), Color.GREEN, Color.WHITE)
            )

            navView.itemTextColor = colorStateList;
            navView.itemIconTintList = colorStateList;

            mAppBarConfiguration = AppBarConfiguration.Builder(
                R.id.nav_games,
                R.id.nav_homes,
                R.id.nav_downloads,
                R.id.nav_help,
                R.id.nav_adb_settings
            )
                .setOpenableLayout(binding!!.drawerLayout)
                .build()


            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration!!)
            NavigationUI.setupWithNavController(navView, navController)
        }
        // When a bottom nav is also present, this configuration replaces the drawer's, so
        // onSupportNavigateUp uses only these three top-level destinations.
        binding!!.appBarMain.contentMain.bottomNavView?.let { bottomNav ->
            mAppBarConfiguration = AppBarConfiguration.Builder(
                R.id.nav_games,
                R.id.nav_homes,
                R.id.nav_downloads
            )
                .build()
            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration!!)
            NavigationUI.setupWithNavController(bottomNav, navController)
        }

        debounce = Debounce()

        statusBar = findViewById(R.id.status_bar)
        statusBarText = findViewById(R.id.status_bar_text)

        BindService()
        CleanupOldFiles();

        SetupWebView()
        // Read back the stored check time so onResume can decide whether a day has passed.
        _lastUpdateCheck = Config.getSharedPrefs(this).getLong("last_update_check", 0)
        // Shared through the companion object and refreshed again after a permission retry in
        // installLocal.
        HasInstallPermission = packageManager.canRequestPackageInstalls()


        updateContainer = findViewById(R.id.update_notification)
        updateButton = findViewById(R.id.update_notification_update_button)
        updateExitButton = findViewById(R.id.update_notification_exit_button)

        updateButton?.setOnClickListener {
            popupwindow_obj_install?.showAtLocation(binding!!.activityContainer, Gravity.CENTER, 0, 0);
        }

        updateExitButton?.setOnClickListener {
            updateContainer?.visibility = View.GONE
            TelemetryService.telemetry("exit-update-prompt-click", Pair("update_version", updateInfo?.version_name))
            // Saving here is what postpones the next check; without a dismissal the stored time
            // stays old and the next launch checks again.
            Config.getSharedPrefs(this).edit().putLong("last_update_check", _lastUpdateCheck).apply()
        }

        updateContainer?.setOnClickListener() {
            updateContainer?.visibility = View.GONE
        }
        if (checkPermission()) {
            Log.d(TAG, "has storage permission!")
        } else {
            Log.d(TAG, "Requesting external storage permissions.")
            requestPermission()
        }
        SetupUpdatePrompt()
    }



    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * If the platform says a rationale should be shown, only a toast is shown and no request is
     * made; otherwise the system prompt opens with PERMISSION_REQUEST_CODE.
     */
    private fun requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            Toast.makeText(
                this,
                "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // An empty result array means the request was interrupted and is treated as
                // denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Log.e("value", "Permission Granted, Now you can use local drive .")
                else {
                    Log.e("value", "Permission Denied, You cannot use local drive .")
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prepared = super.onPrepareOptionsMenu(menu)
        var hasRemoved = false
        // Removes the homes destination from both the options menu and the drawer when custom
        // homes are unsupported.
        if (!Config.systemSupportsCustomHomes()) {
            menu.removeItem(R.id.nav_homes)
            println("System doesn't support custom homes, hiding environment settings and custom homes menu")
            hasRemoved = true
        }

        // remove it from nav view too
        val navViewOverride = findViewById<NavigationView>(R.id.nav_view)
        if (navViewOverride != null && hasRemoved) {
            navViewOverride.menu.removeItem(R.id.nav_homes)
        }
        return prepared
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the overflow menu when there is no navigation drawer.

        val created = super.onCreateOptionsMenu(menu)

        val navViewOverride = findViewById<NavigationView>(R.id.nav_view)
        if (navViewOverride == null) {
            // The overflow menu is inflated only when no drawer exists, so the unknown-sources
            // entry lives in exactly one place.
            menuInflater.inflate(R.menu.overflow, menu)
            menu.findItem(R.id.nav_us)?.setOnMenuItemClickListener {
                OpenUS()
                true
            }
        } else {
            findViewById<NavigationMenuItemView>(R.id.nav_us)?.let {
                it.setOnClickListener {
                    OpenUS()
                }
            }
        }
        findViewById<Toolbar>(R.id.webToolbar).findViewById<View>(R.id.close_webview).setOnClickListener {
            webViewContainer!!.visibility = View.GONE;
        }

        // Runs each time the options menu is created, refreshing the drawer header from the
        // current user.
        checkIfLoggedIn()

        return created
    }

    /**
     * Updates the transfer badge on the UI thread, since queue callbacks may come from another
     * thread; for example 12 shows "9+", and 0 hides both the menu item and the badge.
     */
    fun SetTransferNumber(number: Int) {
        runOnUiThread {
            Config.transfer_number_main!!.text =
                if (number > 9) "9+" else number.toString()
            Config.transfers_menu_main!!.isVisible = number != 0
            Config.transfer_number_main!!.visibility =
                if (number == 0) View.INVISIBLE else View.VISIBLE
        }
    }

     /**
      * Builds a focusable popup of wrap-content size around the given layout; callers decide where
      * to show it.
      */
     fun popupDisplay(popupResID: Int): PopupWindow {
        val popupWindow = PopupWindow(this)
        val layoutInflater =
            this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = layoutInflater.inflate(popupResID, null)
        popupWindow.isFocusable = true
        popupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = view
        return popupWindow
    }



    /**
     * Builds the update dialog once; the install button runs SetupUpdatePromptAction in the
     * activity's main-thread scope.
     */
    private fun SetupUpdatePrompt() {
        this.popupwindow_obj_install = popupDisplay(R.layout.prompt_update_dialogue)

        this.popup_text = popupwindow_obj_install!!.contentView.findViewById(R.id.install_text)

        this.popup_install =
            popupwindow_obj_install!!.contentView.findViewById(R.id.install_button)

        this.popup_install!!.setOnClickListener {
            coroutineScope.launch(block = SetupUpdatePromptAction(this@MainActivity))
        }


        this.popup_cancel = popupwindow_obj_install!!.contentView.findViewById(R.id.cancel_button)
        this.popup_cancel!!.setOnClickListener {
            TelemetryService.telemetry(
                "update-later-click",
                Pair("update_version", this@MainActivity.updateInfo?.version_name)
            )
            // Dismissing also saves the check time, so the prompt is not checked for again until a
            // day after it.
            this.popupwindow_obj_install!!.dismiss()
            updateContainer?.visibility = View.GONE
            Config.getSharedPrefs(this).edit().putLong("last_update_check", _lastUpdateCheck).apply()
        }
    }

    /**
     * Starting the service before binding keeps it running after the activity unbinds, as started
     * services do until they are stopped.
     */
    private fun BindService() {
        startService(Intent(this, TransferQueueService::class.java))
        bindService(
            Intent(this, TransferQueueService::class.java),
            mConnectionTransfers,
            BIND_AUTO_CREATE
        )
    }

    /**
     * Detaches only when a connection was made, so a destroy before binding completes does not
     * unbind.
     */
    fun UnBindService() {
        if (mBoundedTransfer) {
            unbindService(mConnectionTransfers)
            Config.transfers!!.RemoveListener(listener)
        }
    }

    /**
     * The prefix "L" matches every class type signature, so the exemption covers all hidden APIs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // allow access to hidden platform APIs
        HiddenApiBypass.addHiddenApiExemptions("L")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun SetupWebView() {

        webView = findViewById<WebView>(R.id.webView)
        // This manufacturer's devices render the WebView with software layers instead of hardware.
        if (Build.MANUFACTURER == "Pico") {
            webView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webViewContainer = findViewById<RelativeLayout>(R.id.webViewContainer)
        webToolbar = findViewById<Toolbar>(R.id.webToolbar)

        val webSettings: WebSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        // Appends app identifiers to the default user agent so the site can recognise this client.
        webSettings.userAgentString =
            webSettings.userAgentString + " electron/ SQVRAPP/1.31"
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(true)
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = true

        // Turns WebView downloads into install tasks, but only for URLs from the allowed hosts and
        // prefixes below; others are ignored.
        webView!!.setDownloadListener(DownloadListener(function = { url, _, contentDisposition, mimetype, _ ->

            var filename = URLUtil.guessFileName(url, contentDisposition, null)
            if (!filename.lowercase(Locale.getDefault()).endsWith(".zip") && !filename.lowercase(Locale.getDefault()).endsWith(".obb") && !filename.lowercase(
                    Locale.getDefault()
                ).endsWith(".apk")
            ) {
                // Guessing without a MIME type first keeps names like x.apk that a MIME-based
                // guess could rename; the MIME type is used only when no known extension came
                // back.
                filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
            }
            Log.d(TAG, "Attempting to download url $url with filename $filename")
            if (filename.lowercase(Locale.getDefault()).endsWith(".zip")) {
                // The same fixed package prefix is stripped for all three extensions.
                filename = filename.replace("com.oculus.environment.prod.", "")
            } else if (filename.lowercase(Locale.getDefault()).endsWith(".obb")) {
                filename = filename.replace("com.oculus.environment.prod.", "")
            } else if (filename.lowercase(Locale.getDefault()).endsWith(".apk")) {
                filename = filename.replace("com.oculus.environment.prod.", "")
            }

            val parts = filename.split(".").toTypedArray()
            var extension = ""
            if (parts.size > 0) {
                // The text after the last dot; for "game.v2.apk" this is "apk", and a name without
                // a dot yields the whole name, which maps to APK below.
                extension = parts[parts.size - 1].lowercase(Locale.getDefault())
            }
            Log.d(TAG, "File extension is $extension")

            // The allow-list checks the URL's host, not text anywhere in the URL.
            val host = Uri.parse(url).host ?: ""
            if (host.endsWith(".ssl.hwcdn.net") ||
                host.endsWith(".patreonusercontent.com") ||
                url.startsWith("https://itchio-mirror.") && host.startsWith("itchio-mirror.") && host.endsWith(".cloudflarestorage.com") ||
                url.startsWith("https://github-releases.githubusercontent.com/") ||
                url.startsWith(Config.cdnRoot + "/") ||
                url.startsWith("https://raw.githubusercontent.com/") || host == "cdn.sidequestvr.com"
            ) {
                // A single-file task with a random id, queued through the service and also
                // appended to its installTasks list, after which the web overlay closes.
                val task = InstallTask()
                val installFile = InstallFile()
                task.name = filename
                task.id = UUID.randomUUID().toString()
                task.data = JSONObject()
                task.status = InstallStatus.WAITING
                installFile.name = filename
                installFile.url = url
                installFile.type = when (extension) {
                    "apk" -> InstallFileType.APK
                    "obb" -> InstallFileType.OBB
                    "zip" -> InstallFileType.ZIP
                    else -> InstallFileType.APK
                }
                task.files.add(installFile)
                Config.transfers!!.Add(task)
                Config.transfers!!.installTasks.add(task)
                webViewContainer!!.visibility = View.GONE
            }
        }))

        // Back only hides the instructions; continue also runs the stored callback, so the pending
        // action proceeds.
        findViewById<View>(R.id.ackVideoBack).setOnClickListener {
            findViewById<View>(R.id.ackAppLabContainer).visibility = View.GONE
        }
        findViewById<View>(R.id.ackVideoContinue).setOnClickListener {
            sidePanelContinueCallback?.done(null)
            findViewById<View>(R.id.ackAppLabContainer).visibility = View.GONE
        }
        // The switch writes the same flag that OpenNativePanel and the store links check, so
        // ticking it skips the instructions in future.
        findViewById<Switch>(R.id.ackVideoDontShow).setOnCheckedChangeListener { _, b ->
            setAckAppLab(b)
        }
        webViewContainer!!.setOnClickListener {
            webViewContainer!!.visibility = View.GONE;
        }
        webView!!.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Certificate errors are accepted only when SSL checking is disabled in config;
                // otherwise the load is cancelled.
                if (Config.disableSSL) {
                    handler.proceed()
                } else {
                    handler.cancel()
                }
            }

            // Takes the last path segment as the app id, so a path ending in the segment 1234
            // yields 1234, and opens the site's redirect page for it outside the WebView.
            fun launchInOculusStore(url: String) {
                val parsed = Uri.parse(url)
                val appId = parsed.pathSegments.last()
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(Config.websiteRoot + "/applabredirect?oculus_app_id=" + appId + "&utm_source=melredor")
                    )
                )
                TelemetryService.telemetry("open-app-lab", Pair("url", url))
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // Returning true means the app handled the link itself; only the final branch
                // leaves navigation to the WebView.
                if (url.startsWith("https://www.oculus.com/experiences/quest/")) {
                    val prefs = this@MainActivity.getPreferences(Context.MODE_PRIVATE)
                    if (prefs.getBoolean("ackAppLab", false)) {
                        launchInOculusStore(url)
                    } else {
                        // Without the acknowledgment, the store launch is deferred until the user
                        // presses continue on the instructions panel.
                        this@MainActivity.sidePanelContinueCallback = Callback {
                            TelemetryService.telemetry("dismiss-side-instructions", Pair("app-lab-url", url))
                            launchInOculusStore(url)
                            this@MainActivity.sidePanelContinueCallback = null
                        }
                        this@MainActivity.showSidePanelInstructions()
                    }
                } else if (url.startsWith(Config.protocol)) {
                    // Protocol links are queued as transfers and the overlay closes;
                    // WebViewResponseListener receives the outcome.
                    webViewContainer!!.visibility = View.GONE
                    TelemetryService.telemetry("open-sideload", Pair("url", url))
                    Config.transfers!!.Add(url, WebViewResponseListener(this@MainActivity))
                } else if (url.startsWith(Config.webXRProtocol)) {
                    Log.d("HERER-webxr", url.substring(Config.webXRProtocol.length))
                    // The protocol prefix is removed and the rest is opened as a URL by another
                    // app.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url.substring(Config.webXRProtocol.length))
                    )
                    startActivity(intent)
                    TelemetryService.telemetry("open-webxr", Pair("url", url))
                } else {
                    view.loadUrl(url)
                    return false
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Once a site page loads, the cached refresh token and client id are passed to the
                // page; the script waits 250 ms, then retries every second until the page defines
                // window.seedRefreshToken.
                if (url.startsWith(Config.websiteRoot)) {
                    try {
                        val refreshToken: String? =
                            Config.apiv2?.cachedToken?.refresh_token
                        if (refreshToken != null) {
                            webView!!.evaluateJavascript(
                                "var checkSeedRefreshToken;checkSeedRefreshToken = ()=>{" +
                                        "  if (window.seedRefreshToken) {" +
                                        "    window.seedRefreshToken('" + refreshToken + "', '" + Config.clientId + "');" +
                                        "  } else {" +
                                        "    setTimeout(()=>checkSeedRefreshToken(), 1000);" +
                                        "  }" +
                                        "};setTimeout(()=>checkSeedRefreshToken(), 250);",
                                null
                            )
                        }
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                }
            }

            override fun onPageStarted(
                view: WebView,
                url: String,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)

                // Sets the site's giveaway-button cookie to false with a far expiry on each site
                // page load.
                if (url.startsWith(Config.websiteRoot)) {
                    webView!!.evaluateJavascript(
                        "document.cookie = 'sq-global-giveaways-info-button=false; expires=Sun, 1 Jan 2223 00:00:00 UTC; path=/';",
                        null
                    )
                }


            }
        }

        // Loads the site root as soon as the WebView is configured.
        webView!!.loadUrl(Config.websiteRoot)

    }

    /**
     * Stored in this activity's own preferences file, not in the "auth" file read in onCreate.
     */
    fun setAckAppLab(b: Boolean) {
        val settings = this@MainActivity.getPreferences(Context.MODE_PRIVATE)
        val edit = settings.edit()
        edit.putBoolean("ackAppLab", b)
        edit.apply()
    }

    fun showSidePanelInstructions() {
        // Devices without multi-window support get the flag set and return at once, without
        // showing the panel or running sidePanelContinueCallback, so later calls go straight
        // through.
        if (!Config.systemSupportsMultiWindow()) {
            // if the device doesn't support it let them bypass
            setAckAppLab(true);
            return;
        }
        findViewById<View>(R.id.ackAppLabContainer).visibility = View.VISIBLE
        val ackVideo = findViewById<VideoView>(R.id.ackVideo)
        ackVideo.setVideoURI(Uri.parse("android.resource://" + this.packageName + "/" + R.raw.ack_app_lab))
        ackVideo.requestFocus()
        // The instruction video loops silently once prepared.
        ackVideo.setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.setVolume(0.0f, 0.0f)
        }
        ackVideo.start()
        val containerWidth = binding!!.activityContainer.measuredWidth
        // The video is capped at 500 px; a 1920 px container gives 500, and a 400 px container
        // gives 400.
        if (containerWidth > 500) {
            ackVideo.layoutParams.width = 500
        } else {
            ackVideo.layoutParams.width = containerWidth
        }
    }

    private fun checkIfLoggedIn() {
        // Runs on the main scope, so the header views can be set directly once the user arrives; a
        // null user leaves the header unchanged.
        coroutineScope.launch {
            val user: MelreDorUser? = Config.apiv2?.GetUser()
            println("User is " + (if (user == null) "not" else user) + " null")
            println(user?.name)
            println(user?.preview_image)
            println(user?.users_id)
            println(user?.profile_type)
            if (user != null) {
                try {
                    navigationView?.let {
                        it.getHeaderView(0)
                            .findViewById<LinearLayout>(R.id.headerNavView)
                            .findViewById<NetworkImageView>(R.id.imageView)?.let {i ->
                                i.setDefaultImageResId(R.drawable.avatar_1)
                                i.setImageUrl(Config.cdnRoot  + "/" + user.preview_image, mImageLoader)
                        }
                        it.findViewById<TextView>(R.id.textView).text = user.name
                        it.findViewById<TextView>(R.id.textView2).text = user.profile_type
                    }
                } catch (e: JSONException) {
                    // A JSONException while filling the header ends the activity.
                    backToLogin()

                    e.printStackTrace()
                }
            }
        }
    }

    private fun backToLogin() {
        finish()
    }

    /**
     * Depth-first walk that appends every regular file under the directory into the shared list; a
     * null name or unreadable directory adds nothing.
     */
    private fun listf(directoryName: String?, files: MutableList<File?>): List<File?> {
        val directory = if (directoryName != null) File(directoryName) else null

        // get all the files from a directory
        val fList: Array<File> = directory?.listFiles() ?: emptyArray()
        fList.forEach { file ->
            if (file.isFile) {
                files.add(file)
            } else if (file.isDirectory) {
                listf(file.absolutePath, files)
            }
        }
        return files
    }

    /**
     * Deletes temporary download files last modified more than one day (86,400,000 ms) ago; errors
     * are logged per file so one failure does not stop the rest.
     */
    private fun CleanupOldFiles() {
        try {
            val cleanDir = File(this.filesDir.toString() + "/tmp_download/")

            if (!cleanDir.exists()) {
                return;
            }
            listf(cleanDir.absolutePath, mutableListOf()).forEach {
                if (it == null) {
                    return@forEach
                }
                try {
                    if (it.lastModified() + 86400000 < Date().time) {
                        Log.d(TAG, "Cleaning up " + it.absolutePath)
                        it.delete()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "CleanupOldFiles: Failed dealing with file $it", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "CleanupOldFiles: Error", e)
        }
    }


    /**
     * appId is placed unquoted in the navigateByAppsId call but quoted in the link path, so it
     * must be a valid JavaScript expression such as a number; without that function the script
     * clicks a temporary router link instead.
     */
    fun getJsForAppRoute(appId: String): String {
        return "if (window.navigateByAppsId) {" +
                "  window.navigateByAppsId(" + appId + ");" +
                "} else {" +
                "  const a = document.createElement('a');" +
                "  a.setAttribute('routerlink','/app/" + appId + "');" +
                "  a.setAttribute('href','" + Config.websiteRoot + "/app/" + appId + "');" +
                "  document.body.appendChild(a);" +
                "console.log(a.outerHTML);" +
                "  a.click();" +
                "  document.body.removeChild(a);" +
                "}"
    }

    /**
     * Opens the unknown-sources library on the first matching manufacturer; other manufacturers do
     * nothing, as do the two app-launch branches when the package has no launch intent.
     */
    fun OpenUS() {
        when (Build.MANUFACTURER) {
            "Oculus" -> OpenNativePanel("systemux://library", "/unknown_sources")
            "Pico" -> {
                val intent = packageManager
                    .getLaunchIntentForPackage("com.pvr.appmanager");
                if (intent != null) {
                    startActivity(intent)
                }
            }
            "Magic Leap" -> {
                val intent = packageManager
                    .getLaunchIntentForPackage("com.magicleap.systemui");
                if (intent != null) {
                    startActivity(intent)
                }
            }
        }
    }

    fun OpenES() {
        OpenNativePanel("systemux://settings/environment")
    }

    /**
     * JvmOverloads also gives Java callers a one-argument version with data null.
     */
    @JvmOverloads
    fun OpenNativePanel(url: String, data: String? = null) {
        val prefs = this.getPreferences(Context.MODE_PRIVATE)
        // Same acknowledgment gate as store links: without it the panel opens only after the
        // instructions are continued.
        if (prefs.getBoolean("ackAppLab", false)) {
            TelemetryService.telemetry("open-native-panel", Pair("uri", url))
            SendIntent(url, data)
        } else {
            this.sidePanelContinueCallback = Callback {
                TelemetryService.telemetry("dismiss-side-instructions", Pair("uri", url))
                SendIntent(url, data)
                TelemetryService.telemetry("open-native-panel", Pair("uri", url))
                sidePanelContinueCallback = null
            }
            this.showSidePanelInstructions()
        }
    }

    /**
     * Sends an explicit broadcast to the shell's receiver class with the URL as intent data and
     * the optional path as the "uri" extra.
     */
    fun SendIntent(url: String, data: String?) {
        val intent = Intent("com.oculus.vrshell.intent.action.LAUNCH")
        intent.setClassName(
            "com.oculus.vrshell",
            "com.oculus.vrshell.ShellControlBroadcastReceiver"
        )
        intent.data = Uri.parse(url)
        if (data != null) {
            intent.putExtra("uri", data);
        }
        sendBroadcast(intent)
    }

    fun openWebAddress(path: String) {
        if (webView != null) {
            // The overlay is capped at 1080 px wide, or the container width when smaller, such as
            // 800 for an 800 px container.
            val containerWidth = binding!!.activityContainer.measuredWidth
            if (containerWidth > 1080) {
                webView!!.layoutParams.width = 1080
                webToolbar!!.layoutParams.width = 1080
            } else {
                webView!!.layoutParams.width = containerWidth
                webToolbar!!.layoutParams.width = containerWidth
            }
            TelemetryService.telemetry("open-app-page", Pair("url", path))
            webView!!.loadUrl(path)
            webViewContainer!!.visibility = View.VISIBLE
        }
    }

    /**
     * Sizes and shows the overlay like openWebAddress, but runs the given script in the current
     * page instead of loading a URL.
     */
    fun evaluateJs(path: String) {
        if (webView != null) {
            val containerWidth = binding!!.activityContainer.measuredWidth
            if (containerWidth > 1080) {
                webView!!.layoutParams.width = 1080
                webToolbar!!.layoutParams.width = 1080
            } else {
                webView!!.layoutParams.width = containerWidth
                webToolbar!!.layoutParams.width = containerWidth
            }
            TelemetryService.telemetry("open-app-page", Pair("url", path))
            webView!!.evaluateJavascript(path, null)
            webViewContainer!!.visibility = View.VISIBLE
            // The offer appears only while the games fragment's static flag is set.
            if (AllGamesFragment.ShowOfferToOpen) {
                OfferToOpen()
            }
        }
    }

    /** A multi-URL custom home's route offers the system's environment menu, where a home is chosen. */
    private fun OfferToOpen() {
        val popup = popupDisplay(R.layout.prompt_open_menu)
        val prompt = PromptOpenMenuBinding.bind(popup.contentView)
        prompt.openButton.setOnClickListener {
            popup.dismiss()
            OpenES()
        }
        prompt.cancelButton.setOnClickListener { popup.dismiss() }
        popup.showAtLocation(binding!!.activityContainer, Gravity.CENTER, 0, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.nav_help) {
            // Help is navigated to directly so it works from the overflow menu as well as the
            // drawer.
            Navigation.findNavController(this, R.id.nav_host_fragment_content_main)
                .navigate(R.id.nav_help)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main)
        // Requires one of the navigation blocks in onCreate to have set the configuration;
        // otherwise the non-null assertion throws.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration!!)
                || super.onSupportNavigateUp()
    }

    /**
     * Updates unless the same text was shown under 5 s ago; text "a" at 1000 ms and again at 4000
     * ms is skipped, a new text always shows, and the bar is handed to debounce to slide away
     * after closeDelay ms.
     */
    fun setStatus(txt: String, closeDelay: Int = 8000) {
        val ticks = System.currentTimeMillis()
        if (lastUpdate + 5000 < ticks || txt != lastStatus) {
            lastStatus = txt
            lastUpdate = ticks
            runOnUiThread {
                // The bar counts as hidden when slid down by about its own height, such as
                // translationY 40 with 40 px of text height, since 40 > 39.
                if (statusBar!!.translationY > statusBarText!!.height - 1) {
                    Log.d(TAG, "Open anim!")
                    statusBar!!.animate().setDuration(100).translationY(0f)
                }
                statusBarText!!.text = txt
                debounce!!.it(callback = {
                    statusBar!!.animate().setDuration(250).translationY(statusBarText!!.height.toFloat()).withEndAction {
                    }
                }, delay = closeDelay)
            }
        }
    }

    /**
     * Routes every queue event to the status bar as "name: status"; install progress keeps the bar
     * up for 60 s instead of 8 s.
     */
    fun setupTransferListener() {
        listener = object : OnQueueListener {
            override fun progressdownload(progress: Int, id: String, status: String, name: String) {
                setStatus("$name: $status")
            }

            override fun startdownload(id: String, status: String, name: String) {
                setStatus("$name: $status")
            }

            override fun startinstall(id: String, status: String, name: String) {
                setStatus("$name: $status")
            }

            override fun progressinstall(progress: Int, id: String, status: String, name: String) {
                setStatus("$name: $status", 60000)
            }

            override fun donetransfer(result: String, id: String, status: String, name: String) {
                setStatus("$name: $status")
            }

            override fun donedownload(result: String?, id: String, status: String, name: String) {
                setStatus("$name: $status")
            }

            override fun doneinstall(
                result: String,
                id: String,
                status: String,
                finished: Boolean,
                name: String
            ) {
                setStatus("$name: $status")
            }

            override fun error(error: String, id: String, status: String, name: String) {
                setStatus("$name: $status")
            }
        }
        // UnBindService removes this same listener instance.
        Config.transfers!!.AddListener(listener)
    }

    override fun onResume() {
        super.onResume()

        if (Build.MANUFACTURER == "Oculus") {
            // Refreshes the wireless ADB state on each resume on this manufacturer's devices.
            ADB.getInstance().calculateWifiStatus(this)
        }

        println(Build.MANUFACTURER)

        // One day in milliseconds: 86,400,000.
        val day: Long = 1000 * 60 * 60 * 24
        val overDay = _lastUpdateCheck + day <= System.currentTimeMillis()

        // Once per day
        if (overDay) {
            println("Checking for updates!")
            // The in-memory time advances before the request, so further resumes in the same
            // session wait another day even if the check fails.
            _lastUpdateCheck = System.currentTimeMillis()
            coroutineScope.launch {
                val update = Config.apiv2?.CheckForUpdates()
                println("Latest version ${update?.version_name} (code: ${update?.version_code}, apps_id: ${update?.apps_id})")
                if (update?.has_update == true) {
                    println("An update is available!")
                    updateContainer?.visibility = View.VISIBLE
                }
                // Kept even without an update so the prompt and telemetry can read version_name.
                updateInfo = update
            }

        }


        // Registered again on resume only when already bound; before binding, onServiceConnected
        // installs the equivalent listener.
        if (mBoundedTransfer) {
            Config.transfers!!.SetRetryInstallListener(OnRetryInstallListener { remotePath ->
                Log.d(
                    "transfer",
                    "SetRetryInstallListener.start -MainActivity -resume"
                )

                lastRemotePath.add(remotePath)
                Config.transfers!!.LaunchRetryIntent(this@MainActivity, installLocal, remotePath)
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        UnBindService()
    }

    /**
     * Runs at construction, so the connection exists before onCreate binds the service.
     */
    init {
        mConnectionTransfers = object : ServiceConnection {
            override fun onServiceDisconnected(className: ComponentName) {
                mBoundedTransfer = false
                Config.transfers = null
            }

            // Publishes the bound service through Config.transfers, hooks the badge and retry
            // listeners, then marks the activity bound.
            override fun onServiceConnected(className: ComponentName, boundService: IBinder) {
                val serverInstance = (boundService as TransferQueueService.LocalBinder).getServerInstance()
                Config.transfers = serverInstance
                serverInstance.SetQueueChangedListener(OnQueueChangedListener { number ->
                    SetTransferNumber(
                        number
                    )
                })
                serverInstance.SetRetryInstallListener(OnRetryInstallListener { remotePath ->
                    Log.d(
                        TAG,
                        "OnRetryInstallListener $remotePath"
                    )
                    lastRemotePath.add(remotePath)
                    serverInstance.LaunchRetryIntent(
                        this@MainActivity,
                        installLocal,
                        remotePath
                    )
                })
                mBoundedTransfer = true

                // Sync callback
                if (Config.transferCallback != null) {
                    Config.transferCallback!!.done(null)
                }
                setupTransferListener()
            }
        }
    }

    /**
     * Registered at construction, as the result API requires before the activity starts; the retry
     * listeners launch installs through this launcher.
     */
    var installLocal: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (null != Config.transfers) {
                Log.d(
                    TAG,
                    "Activity completed with result " + result.resultCode + " and has data " + result.data
                        ?.dataString
                )

                val installSucceeded = result.resultCode == Activity.RESULT_OK

                // a failed install without the install permission is retried once
                val needPermissionRetry =
                    !installSucceeded && !HasInstallPermission && !hasRetried
                // For example, a first failure without the install permission replays the pending
                // paths; a second failure finds hasRetried set and reports failure to the service.
                if (needPermissionRetry) {
                    retryAfterPermissions()

                    hasRetried = true
                    // Re-read here, since the user may have granted the install permission during
                    // the failed attempt.
                    HasInstallPermission = packageManager.canRequestPackageInstalls()
                } else {
                    Config.transfers!!.HandleRetrySuccess(installSucceeded)

                    // Runs after every final result, success or failure, before the retry state
                    // resets.
                    Config.transfers!!.FixCustomHomes()

                    hasRetried = false
                    lastRemotePath = mutableListOf<String>()
                }
            }
        }

    companion object {
        /**
         * Kept in the companion, so the value is shared by all instances and set in onCreate
         * before any install result arrives.
         */
        var HasInstallPermission: Boolean = false
    }
}
