/*
 * Hosts a packaged Angular single-page app in a WebView served from the asset loader's https
 * origin, and answers the app's router paths with a copy of index.html whose base href points at
 * the asset root. onCreate either shows a boot prompt first or builds the content at once;
 * initializeAngularContent creates the WebView, installs a series of native host bridges that
 * share that WebView and one import store, and then restores or loads the page. Because the prompt
 * can delay setup, the lifecycle callbacks check isInitialized before forwarding to a host.
 * Layout, resume and configuration changes all lead to a generation-checked, two-frame surface
 * recovery that re-pins the viewport and the native overlay bounds.
 */
package quest.side.vr

import android.graphics.Bitmap
import android.graphics.Color
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.Locale
import quest.side.vr.boot.BootStartupPrompt
import quest.side.vr.devicecontrols.AdbHiddenApiAccess

class AngularPocActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    /**
     * Set only once, in initializeAngularContent, which returns early if it already exists; root
     * holds it as its only child.
     */
    private lateinit var angularView: WebView
    private lateinit var uiHost: AngularUiHost
    private lateinit var importStore: AngularImportStore
    private lateinit var storeHost: AngularStoreHost
    private lateinit var deviceHost: AngularDeviceHost
    private lateinit var externalNavigationHost: AngularExternalNavigationHost
    private lateinit var fileExportHost: AngularFileExportHost
    private lateinit var secureStorageHost: AngularSecureStorageHost
    private lateinit var importHost: AngularImportHost
    private lateinit var updateHost: AngularUpdateHost
    private lateinit var moverHost: AngularMoverHost
    /**
     * Keeps the saved state from onCreate until the WebView exists, so restore still works when
     * the boot prompt delays setup; it is cleared on first use.
     */
    private var deferredInstanceState: Bundle? = null
    private var bootStartupPrompt: BootStartupPrompt? = null
    /**
     * Each scheduled recovery increments this value, and queued frames drop themselves if it has
     * moved on. For example, two layout changes in one frame produce generations 1 and 2, and only
     * the callbacks for 2 still run.
     */
    private var layoutRecoveryGeneration = 0L

    /**
     * At most one WebView upload callback is pending; the flag records how that request's result
     * is to be delivered.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var stageFileChooserNatively = false
    /**
     * In the normal mode, parseResult turns the picker result into the URI array, or null on
     * cancel. In the staging mode the page always gets null, and the picked data goes to
     * importHost only when the result is RESULT_OK.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback ?: return@registerForActivityResult
        // Clearing the field before answering keeps onDestroy or a later chooser from answering
        // the same callback a second time.
        fileChooserCallback = null
        val stageNatively = stageFileChooserNatively
        stageFileChooserNatively = false
        if (!stageNatively) {
            callback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
            return@registerForActivityResult
        }
        // The WebView callback still has to be answered; null tells the page that nothing was
        // chosen, because the file is handled natively instead.
        callback.onReceiveValue(null)
        if (result.resultCode == RESULT_OK && ::importHost.isInitialized) {
            importHost.acceptPickerResult(result.data)
        }
    }
    /**
     * The Save As result is a URI, or null on cancel, and it is passed to the export host
     * unchanged.
     */
    private val saveExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (::fileExportHost.isInitialized) fileExportHost.completeSavePicker(uri)
    }
    /**
     * The folder picker is launched with no initial location; a null result means the user
     * cancelled.
     */
    private val directoryExportLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (::fileExportHost.isInitialized) fileExportHost.completeDirectoryPicker(uri)
    }

    // Packaged index.html with its base href pointed at the asset root, served for router paths.
    private val angularIndexBytes: ByteArray by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Read lazily on the first fallback request; SYNCHRONIZED because shouldInterceptRequest
        // runs on a WebView background thread.
        val indexHtml = assets.open(INDEX_ASSET_PATH).bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
        // When no base tag is found, the warning only logs, and the HTML is served unchanged.
        rewriteBaseHrefForFallback(indexHtml).also {
            if (!BASE_HREF_PATTERN.containsMatchIn(indexHtml)) {
                Log.w(TAG, "Angular index has no base href; nested route assets may not resolve")
            }
        }.toByteArray(Charsets.UTF_8)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdbHiddenApiAccess.enable()
        deferredInstanceState = savedInstanceState

        // While the prompt is up, only a plain placeholder view in the startup colour is shown;
        // the Angular content waits for the prompt's completion callback.
        if (BootStartupPrompt.shouldShow(this, intent)) {
            val bootReadyRoot = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.sq_startup_bg)) }
            setContentView(bootReadyRoot)
            showBootStartupPrompt()
        } else {
            initializeAngularContent()
        }
    }

    private fun showBootStartupPrompt() {
        // Prevents a second prompt from stacking, for example when onNewIntent asks for it again.
        if (bootStartupPrompt != null) return
        // On completion the callback drops the prompt reference and removes the EXPLAIN_BOOT extra
        // from the current intent before building the content.
        val prompt = BootStartupPrompt(this) {
            bootStartupPrompt = null
            intent.removeExtra("quest.side.vr.boot.EXPLAIN_BOOT")
            initializeAngularContent()
        }
        bootStartupPrompt = prompt
        prompt.show()
    }

    private fun initializeAngularContent() {
        // Guard so the content is built at most once, and never for an Activity that is already
        // going away.
        if (::angularView.isInitialized || isFinishing || isDestroyed) return
        val instanceState = deferredInstanceState
        deferredInstanceState = null
        // The loader's default domain is appassets.androidplatform.net, which matches APP_HOST;
        // paths under /assets/ map onto the APK assets.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        @Suppress("SetJavaScriptEnabled")
        angularView = WebView(this).apply {
            setBackgroundColor(Color.rgb(10, 10, 12))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Do not expose the app's private filesystem through file:///
                // URLs; Angular is loaded through the AssetLoader URL instead.
                allowFileAccess = false
                allowContentAccess = true
                // An https page may not load http subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = true
                DesktopViewport.configure(this)
                userAgentString = "$userAgentString SQVRANGULAR/2.1.1"
            }
            webChromeClient = object : WebChromeClient() {
                // Forwards page console output to logcat; returning true marks each message as
                // handled.
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    Log.d(TAG, "${message.message()} (${message.sourceId()}:${message.lineNumber()})")
                    return true
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    // Any earlier callback that is still pending is cancelled with null, so only
                    // one is ever outstanding.
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = filePathCallback
                    // The mode is decided from the accept attribute before the intent is rewritten
                    // to accept any type.
                    stageFileChooserNatively = shouldStageFileChooserNatively(fileChooserParams.acceptTypes)
                    val chooserIntent = try {
                        fileChooserParams.createIntent().apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                            // Lift the MIME restriction so any document can be picked.
                            removeExtra(Intent.EXTRA_MIME_TYPES)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    } catch (error: Exception) {
                        // Both failure paths reset the chooser state, answer the callback with
                        // null and report the problem to the page; returning true tells WebView
                        // that the chooser was handled.
                        Log.e(TAG, "Could not create the system file picker intent", error)
                        fileChooserCallback = null
                        stageFileChooserNatively = false
                        filePathCallback.onReceiveValue(null)
                        if (::importHost.isInitialized) {
                            importHost.reportPickerError("MelreDor couldn't open the file picker. Try again.")
                        }
                        return true
                    }
                    try {
                        fileChooserLauncher.launch(chooserIntent)
                    } catch (error: Exception) {
                        Log.e(TAG, "Could not open the system file picker", error)
                        fileChooserCallback = null
                        stageFileChooserNatively = false
                        filePathCallback.onReceiveValue(null)
                        if (::importHost.isInitialized) {
                            importHost.reportPickerError("MelreDor couldn't open the file picker. Try again.")
                        }
                    }
                    return true
                }
            }

            webViewClient = object : WebViewClientCompat() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // Each new page load is reported to the mover host in the same way as a lost
                    // renderer.
                    if (::moverHost.isInitialized) moverHost.rendererGone()
                    super.onPageStarted(view, url, favicon)
                }

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    if (::moverHost.isInitialized) moverHost.rendererGone()
                    return super.onRenderProcessGone(view, detail)
                }

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    // Real files under /assets/ are served first. The index fallback applies only
                    // to requests the asset loader did not match or found no file for (it answers
                    // a missing asset with a response without data).
                    assetLoader.shouldInterceptRequest(request.url)?.takeIf { it.data != null }?.let { return it }
                    // A null return lets WebView load the request itself, including requests for
                    // other origins.
                    if (!isAngularRouteNavigation(request)) return null
                    // Router paths are virtual; answer them with the packaged index.html.
                    return try {
                        // A fresh stream is built over the cached bytes for each response, since a
                        // stream can only be read once.
                        WebResourceResponse("text/html", Charsets.UTF_8.name(), ByteArrayInputStream(angularIndexBytes))
                    } catch (error: Exception) {
                        Log.e(TAG, "Could not serve Angular route fallback: ${request.url}", error)
                        null
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Same-origin navigation stays in the WebView; every other URL goes to
                    // openExternal, which always cancels the WebView load.
                    if (isPackagedAngularOrigin(request.url.scheme, request.url.host, request.url.port)) return false
                    return openExternal(request.url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // The viewport is pinned again after each load, sized to the panel's current
                    // width.
                    applyAngularViewport()
                    Log.i(TAG, "Angular renderer loaded: $url")
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceErrorCompat,
                ) {
                    // Subresource failures are ignored. The feature checks guard the error
                    // getters, which older WebView providers may not support.
                    if (!request.isForMainFrame) return
                    val code = if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) error.errorCode.toString() else "unknown"
                    val description = if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)) error.description.toString() else "No error description was provided"
                    Log.e(TAG, "Angular renderer failed: $code $description")
                }
            }
        }
        root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            addView(angularView)
        }
        // Registers the viewport script before any page loads, so it is in place for the first
        // document.
        installDesktopViewport()
        // The store comes from a registry keyed by its directory under filesDir rather than being
        // constructed here.
        importStore = AngularImportStoreRegistry.get(applicationContext.filesDir.resolve("angular-imports"))
        // uiHost is created first because storeHost takes its toast function.
        uiHost = AngularUiHost(root, angularView)
        uiHost.installBridge()
        storeHost = AngularStoreHost(root, angularView, importStore, uiHost::showTransientToast)
        storeHost.installBridge()
        deviceHost = AngularDeviceHost(angularView, importStore)
        deviceHost.installBridge()
        externalNavigationHost = AngularExternalNavigationHost(angularView, { uri ->
            launchExternal(Uri.parse(uri))
        })
        externalNavigationHost.installBridge()
        // Each picker lambda returns true if the picker was launched and false if launching threw;
        // the chosen URI arrives later through the launchers declared above.
        fileExportHost = AngularFileExportHost(
            angularView,
            { suggestedName ->
                try {
                    saveExportLauncher.launch(suggestedName)
                    true
                } catch (error: Exception) {
                    Log.e(TAG, "Could not open the Save As picker", error)
                    false
                }
            },
            {
                try {
                    directoryExportLauncher.launch(null)
                    true
                } catch (error: Exception) {
                    Log.e(TAG, "Could not open the export folder picker", error)
                    false
                }
            }
        )
        fileExportHost.installBridge()
        secureStorageHost = AngularSecureStorageHost(this, angularView)
        secureStorageHost.installBridge()
        importHost = AngularImportHost(this, angularView, importStore)
        importHost.installBridge()
        updateHost = AngularUpdateHost(this, angularView)
        updateHost.installBridge()
        moverHost = AngularMoverHost(this, angularView)
        moverHost.installBridge()
        // The launch intent is handled only now, because consumeImportIntent needs importHost.
        consumeImportIntent(intent)
        // Every layout pass refreshes panel suppression and overlay bounds, but recovery runs only
        // when the size changed. For example, going from 1280×720 to 1024×720 changes the width
        // and schedules a recovery.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            updateNativeSurfaceSuppression(width, height)
            storeHost.reapplyBounds()
            uiHost.reapplyBounds()
            // A size change can leave the WebView's raster surface at its old
            // resolution; recover it as soon as the bounds move.
            if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
                scheduleWebSurfaceLayoutRecovery()
            }
        }
        WebView.setWebContentsDebuggingEnabled(false)
        setContentView(root)
        // Back is handled in order: the ui host, then the store host, then the web history; if
        // none of them handle it, the Activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (uiHost.handleBackPressed() || storeHost.handleBackPressed()) return
                if (angularView.canGoBack()) {
                    angularView.goBack()
                    return
                }
                finish()
            }
        })
        // restoreState returns null when it cannot restore, and a missing bundle also gives null;
        // in either case the start URL is loaded fresh.
        val restored = instanceState?.getBundle(ANGULAR_WEBVIEW_STATE)
            ?.let(angularView::restoreState)
        if (restored == null) {
            angularView.loadUrl(START_URL)
        }
        // When setup happens after the prompt while the Activity is already resumed, onResume has
        // already run, so the hosts are resumed here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) resumeAngularHosts()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state is saved only if the WebView exists; otherwise the key is absent and a
        // later start loads START_URL.
        if (::angularView.isInitialized) outState.putBundle(ANGULAR_WEBVIEW_STATE, Bundle().also(angularView::saveState))
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is called so that later getIntent calls see this intent. Before the WebView
        // exists, the intent decides between showing the prompt and building the content;
        // afterwards, it is offered to the import host.
        setIntent(intent)
        if (!::angularView.isInitialized) {
            if (BootStartupPrompt.shouldShow(this, intent)) {
                showBootStartupPrompt()
                return
            }
            bootStartupPrompt?.close()
            bootStartupPrompt = null
            initializeAngularContent()
        } else if (::importHost.isInitialized) {
            consumeImportIntent(intent)
        }
        // The system UI router gets every new intent, whichever branch ran.
        AngularSystemUiRouter.onActivityNewIntent(this, intent)
    }

    @Suppress("DEPRECATION")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes go through the same surface recovery as a change in layout size.
        scheduleWebSurfaceLayoutRecovery()
    }

    /**
     * Runs across two animation frames. The first reapplies MATCH_PARENT sizing and requests
     * layout; the second re-pins the viewport, refreshes suppression and overlay bounds, and fires
     * a DOM resize event. Each frame first checks that it is still the latest generation.
     */
    private fun scheduleWebSurfaceLayoutRecovery() {
        if (!::root.isInitialized || !::angularView.isInitialized) return
        val generation = ++layoutRecoveryGeneration
        root.postOnAnimation {
            if (generation != layoutRecoveryGeneration || isFinishing || isDestroyed || !::angularView.isInitialized) return@postOnAnimation

            // Re-establish the WebView's own layout parameters before asking its
            // Surface to redraw.
            angularView.layoutParams = angularView.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            angularView.requestLayout()
            angularView.invalidate()

            // Run one additional frame after WebView asks Android to resize its
            // rendering Surface.
            root.requestLayout()
            root.postOnAnimation {
                if (
                    generation != layoutRecoveryGeneration ||
                    isFinishing ||
                    isDestroyed ||
                    !::angularView.isInitialized
                ) return@postOnAnimation

                applyAngularViewport()
                updateNativeSurfaceSuppression(root.width, root.height)
                if (::storeHost.isInitialized) storeHost.reapplyBounds()
                if (::uiHost.isInitialized) uiHost.reapplyBounds()

                // Let the page react to the recovered bounds.
                angularView.evaluateJavascript("window.dispatchEvent(new Event('resize'))", null)
            }
        }
    }

    private fun installDesktopViewport() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "WebView cannot pin the Angular viewport; using the native layout width")
            return
        }
        val panelWidthPx = DesktopViewport.panelWidthPx(root)
        val density = resources.displayMetrics.density
        val viewport = DesktopViewport.appViewportFor(panelWidthPx, density) ?: return
        Log.i(TAG, "Fitting Angular layout to ${viewport.widthCssPx} CSS px at scale ${viewport.initialScale} (panel $panelWidthPx px, density $density)")
        WebViewCompat.addDocumentStartJavaScript(
            angularView,
            DesktopViewport.documentStartScript(viewport.widthCssPx, viewport.initialScale),
            setOf("https://$APP_HOST"),
        )
    }

    private fun applyAngularViewport() {
        if (!::root.isInitialized || !::angularView.isInitialized) return
        // Uses the root's current measured width, so it does nothing useful before the first
        // layout if appViewportFor returns null for that width.
        val viewport = DesktopViewport.appViewportFor(root.width, resources.displayMetrics.density) ?: return
        // Re-pin the viewport to the panel's current measured width.
        angularView.evaluateJavascript(
            DesktopViewport.pinScript(viewport.widthCssPx, viewport.initialScale),
            null,
        )
    }

    private fun updateNativeSurfaceSuppression(widthPx: Int, heightPx: Int) {
        // The same decision is pushed to both overlay hosts, so they show or hide their panels
        // together.
        val tooSmall = isPanelTooSmall(widthPx, heightPx, resources.displayMetrics.density)
        if (::storeHost.isInitialized) storeHost.setPanelSuppressed(tooSmall)
        if (::uiHost.isInitialized) uiHost.setPanelSuppressed(tooSmall)
    }

    @Suppress("DEPRECATION")
    private fun consumeImportIntent(candidate: Intent?) {
        // importHost must already be initialized, which holds at both call sites.
        importHost.acceptIntent(candidate)
        // For an import action, the Activity intent is replaced with a plain MAIN intent, so
        // getIntent no longer returns the import action.
        if (AngularImportPolicy.supportsAction(candidate?.action)) {
            setIntent(Intent(Intent.ACTION_MAIN).setClass(this, AngularPocActivity::class.java))
        }
    }

    /**
     * Adapts a WebView request to the pure companion check so that the check can be tested without
     * a WebView.
     */
    private fun isAngularRouteNavigation(request: WebResourceRequest): Boolean = shouldServeAngularIndex(
        isForMainFrame = request.isForMainFrame,
        method = request.method,
        scheme = request.url.scheme,
        host = request.url.host,
        port = request.url.port,
        path = request.url.path,
    )

    // Pause the native hosts and the WebView together with the Activity.
    override fun onPause() {
        // The router is notified first, then the hosts, and the WebView is paused before super.
        AngularSystemUiRouter.onActivityPaused(this)
        if (::uiHost.isInitialized) uiHost.onPause()
        if (::storeHost.isInitialized) storeHost.onPause()
        if (::angularView.isInitialized) angularView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AngularSystemUiRouter.onActivityResumed(this)
        resumeAngularHosts()
    }

    /**
     * Shared by onResume and by late setup. The WebView is resumed before the hosts, and a surface
     * recovery is queued because the surface may be stale after a pause.
     */
    private fun resumeAngularHosts() {
        if (::angularView.isInitialized) angularView.onResume()
        if (::storeHost.isInitialized) storeHost.onResume()
        if (::uiHost.isInitialized) uiHost.onResume()
        if (::deviceHost.isInitialized) deviceHost.onResume()
        if (::updateHost.isInitialized) updateHost.onResume()
        if (::moverHost.isInitialized) moverHost.onResume()
        scheduleWebSurfaceLayoutRecovery()
    }

    override fun onStop() {
        if (::moverHost.isInitialized) moverHost.onStop()
        super.onStop()
    }

    private fun openExternal(uri: Uri): Boolean {
        // Any failure, including the scheme check in launchExternal, is only logged. For example,
        // a mailto: link throws IllegalArgumentException and the navigation is simply cancelled.
        try {
            launchExternal(uri)
        } catch (error: Exception) {
            Log.e(TAG, "Could not open external URL: $uri", error)
        }
        // Always stop WebView from continuing the URL itself.
        return true
    }

    private fun launchExternal(uri: Uri) {
        // Only http and https URLs, in any letter case, are handed to a browsable ACTION_VIEW.
        require(uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("http", ignoreCase = true)) { "External URL must use http or https" }
        startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
    }

    override fun onDestroy() {
        // The prompt and the mover host are shut down first, and any pending upload callback is
        // cancelled inside runCatching so that a failure there does not stop the rest of teardown.
        bootStartupPrompt?.close()
        bootStartupPrompt = null
        if (::moverHost.isInitialized) moverHost.destroy()
        AngularSystemUiRouter.onActivityDestroyed(this)
        // Release any pending upload callback.
        runCatching { fileChooserCallback?.onReceiveValue(null) }
        fileChooserCallback = null
        stageFileChooserNatively = false
        if (::uiHost.isInitialized) uiHost.destroy()
        if (::updateHost.isInitialized) updateHost.destroy()
        if (::deviceHost.isInitialized) deviceHost.destroy()
        if (::importHost.isInitialized) importHost.destroy()
        if (::secureStorageHost.isInitialized) secureStorageHost.destroy()
        if (::externalNavigationHost.isInitialized) externalNavigationHost.destroy()
        if (::fileExportHost.isInitialized) fileExportHost.destroy()
        // The import store is destroyed before storeHost, and the WebView goes last, after loading
        // is stopped.
        if (::importStore.isInitialized) importStore.destroy()
        if (::storeHost.isInitialized) storeHost.destroy()
        if (::angularView.isInitialized) {
            angularView.stopLoading()
            angularView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MelreDorAngularPoc"
        private const val INDEX_ASSET_PATH = "www/index.html"
        private const val APP_ASSET_ROOT = "/assets/www"
        private const val APP_ASSET_BASE = "$APP_ASSET_ROOT/"
        private const val APP_HOST = "appassets.androidplatform.net"
        private const val START_URL = "https://$APP_HOST${APP_ASSET_BASE}index.html"
        private const val ANGULAR_WEBVIEW_STATE = "melredor.angular.webview.state"
        /**
         * Minimum usable panel size in dp; see isPanelTooSmall.
         */
        private const val MIN_USABLE_PANEL_WIDTH_DP = 640
        private const val MIN_USABLE_PANEL_HEIGHT_DP = 360

        /**
         * Group 1 captures the tag up to the opening quote, and group 2 the closing quote through
         * the end of the tag; only the first match is rewritten.
         */
        private val BASE_HREF_PATTERN = Regex(
            """(<base\b[^>]*\bhref\s*=\s*["'])[^"']*(["'][^>]*>)""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * The index fallback applies only to main-frame GET requests on the packaged origin under
         * /assets/www whose last segment has no dot. For example, /assets/www/settings/profile
         * returns true, /assets/www/main.js returns false, both /assets/www and /assets/www/
         * return true, and /assets/wwwx returns false.
         */
        internal fun shouldServeAngularIndex(
            isForMainFrame: Boolean,
            method: String,
            scheme: String?,
            host: String?,
            port: Int,
            path: String?,
        ): Boolean {
            if (!isForMainFrame || !method.equals("GET", ignoreCase = true)) return false
            // Only the packaged origin gets the index fallback.
            if (!isPackagedAngularOrigin(scheme, host, port)) return false
            val normalizedPath = path ?: return false
            if (normalizedPath != APP_ASSET_ROOT && !normalizedPath.startsWith(APP_ASSET_BASE)) return false
            val lastSegment = normalizedPath.trimEnd('/').substringAfterLast('/')
            return lastSegment.isEmpty() || '.' !in lastSegment
        }

        internal fun isPackagedAngularOrigin(scheme: String?, host: String?, port: Int): Boolean {
            // A port of -1 means the URI has no explicit port, which for https is the same as 443.
            return scheme.equals("https", ignoreCase = true) && host.equals(APP_HOST, ignoreCase = true) && (port == -1 || port == 443)
        }

        internal fun rewriteBaseHrefForFallback(indexHtml: String): String {
            // For example, <base href="/"> becomes <base href="/assets/www/">; with no base tag
            // the text is returned as is.
            val baseMatch = BASE_HREF_PATTERN.find(indexHtml) ?: return indexHtml
            return indexHtml.replaceRange(
                baseMatch.range,
                "${baseMatch.groupValues[1]}$APP_ASSET_BASE${baseMatch.groupValues[2]}",
            )
        }

        internal fun shouldStageFileChooserNatively(acceptTypes: Array<String>): Boolean {
            // Accept entries may hold comma-separated lists, so they are split, trimmed,
            // lowercased and de-duplicated. ".apk, .OBB" gives {.apk, .obb} and returns true,
            // while ".apk" alone returns false, because both extensions are required.
            val tokens = acceptTypes
                .flatMap { it.split(',') }
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
                .toSet()
            return tokens.contains(".apk") && tokens.contains(".obb")
        }

        internal fun isPanelTooSmall(widthPx: Int, heightPx: Int, density: Float): Boolean {
            // Non-positive sizes or density never suppress. At density 1.5, 900×500 px is 600×333
            // dp, so the panel is suppressed; 1000×500 px gives a width of 666 dp, which is not
            // below 640, so it is not.
            if (widthPx <= 0 || heightPx <= 0 || density <= 0f) return false
            // Suppress only when both dimensions fall below the usable minimum.
            return widthPx / density < MIN_USABLE_PANEL_WIDTH_DP &&
                heightPx / density < MIN_USABLE_PANEL_HEIGHT_DP
        }
    }
}
