/*
 * Drives one optional store panel WebView from the page's messages. open, setBounds and close
 * place the panel over the packaged page; seedSession and clearSession queue per-origin session
 * changes, which a script applies after a page of that origin finishes loading. Each message is
 * answered once, while panel navigation and downloads are sent as events to the reply proxy of the
 * last accepted message. A panel download is checked by AngularStoreDownloadPolicy, then
 * transferred at once if its host was remembered, or held in awaitingConfirmation until
 * confirmDownload or cancelDownload. Transfers run on a bounded worker over HttpURLConnection and
 * stream into importStore's staging calls.
 */
package quest.side.vr

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The native store browser panel over the packaged page. The page opens it on an allowed store
 * origin at CSS bounds of its own layout, and seeds or clears the store site's session there; the
 * panel reports where it is and closes on back. .apk and .obb downloads in the panel are staged
 * into the import store: from a site the user has not trusted yet they wait for the page's
 * confirmation (its source warning overlay).
 */
internal class AngularStoreHost(
    private val root: FrameLayout,
    private val angularView: WebView,
    private val importStore: AngularImportStore,
    private val showToast: (String) -> Unit,
) {
    /**
     * In the page's CSS pixels, together with the page's viewport size, so reapplyBounds can scale
     * them to root's pixels.
     */
    private data class CssBounds(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val viewportWidth: Double,
        val viewportHeight: Double,
    )

    /**
     * A download waiting for confirmation or being transferred; totalBytes is null when the
     * listener gave no positive length.
     */
    private data class StoreDownload(
        val downloadId: String,
        val uri: URI,
        val userAgent: String?,
        val mimeType: String?,
        val candidate: AngularStoreDownloadPolicy.Candidate,
        val totalBytes: Long?,
    )

    // The production, development and test store sites; blank ones are not configured.
    private val configuredOrigins = listOf("https://vrstore.example", "", "")
    private val allowedInitialOrigins = configuredOrigins
        .filter(AllowedInitialStoreOriginNotBlank)
        .mapNotNull(AllowedInitialStoreOriginParser)
        .mapNotNull(::originOf)
    /**
     * The second configured site, or null when it is blank; the download policy receives it for
     * URL and redirect checks.
     */
    private val developmentOrigin = configuredOrigins[1].takeIf(AllowedInitialStoreOriginNotBlank)
    /**
     * Built from the same origin set that requireAllowedOrigin checks.
     */
    private val sessions = StoreSessionMutationQueue(allowedInitialOrigins.toSet())
    private val cookieJar: AngularStoreDownloadCookieJar = WebViewStoreDownloadCookieJar()
    private val worker = newBoundedAngularBridgeWorker(TAG)
    /**
     * Keyed by downloadId; entries leave through confirmDownload, cancelDownload or destroy.
     */
    private val awaitingConfirmation = mutableMapOf<String, StoreDownload>()
    /**
     * Lower-case host names; they live only as long as this object, so remembered trust ends with
     * it.
     */
    private val trustedHosts = mutableSetOf<String>()
    private var panel: WebView? = null
    /**
     * The allowed origin of the last open, used as the base URL when an experience link is
     * redirected.
     */
    private var storeOrigin: String? = null
    /** The origin of the page the panel has finished loading, while it shows. */
    private var loadedOrigin: String? = null
    /**
     * The last accepted bounds; reapplyBounds scales them to root's current size.
     */
    private var cssBounds: CssBounds? = null
    /**
     * What the page asked for; the panel shows only while it is wanted and not suppressed.
     */
    private var panelWanted = false
    private var panelSuppressed = false
    private var bridgeInstalled = false
    /**
     * Replaced by each accepted message, so events go to whichever proxy sent the latest request.
     */
    private var latestReplyProxy: JavaScriptReplyProxy? = null

    @Volatile
    private var destroyed = false

    fun installBridge(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted store bridge")
            return false
        }
        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (isMainFrame && isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)) {
                latestReplyProxy = replyProxy
                handleMessage(message, replyProxy)
            } else {
                Log.w(TAG, "Rejected store message from $sourceOrigin (mainFrame=$isMainFrame)")
            }
        }
        bridgeInstalled = true
        return true
    }

    /** Back goes back in the panel's history first, then closes the panel. */
    fun handleBackPressed(): Boolean {
        // Returns false when no panel is open, so the caller handles back itself.
        val view = panel?.takeIf { panelWanted } ?: return false
        if (view.canGoBack()) {
            view.goBack()
        } else {
            closePanel()
            // No request asked for this close, so the page learns of it only through this event.
            emitEvent("storeClosed", JSONObject())
        }
        return true
    }

    fun reapplyBounds() {
        val view = panel ?: return
        val bounds = cssBounds ?: return
        // Before root is laid out it has no size; the bounds are kept for a later call.
        if (root.width <= 0 || root.height <= 0) return
        // Scales each axis separately: a 1280×720 CSS viewport on a 2560×1440 root doubles
        // everything, so x 100 and width 400 become left 200 and right 1000. Every edge is clamped
        // into root, and right and bottom never fall below left and top.
        val scaleX = root.width / bounds.viewportWidth
        val scaleY = root.height / bounds.viewportHeight
        val left = (bounds.x * scaleX).roundToInt().coerceIn(0, root.width)
        val top = (bounds.y * scaleY).roundToInt().coerceIn(0, root.height)
        val right = ((bounds.x + bounds.width) * scaleX).roundToInt().coerceIn(left, root.width)
        val bottom = ((bounds.y + bounds.height) * scaleY).roundToInt().coerceIn(top, root.height)
        val params = view.layoutParams as FrameLayout.LayoutParams
        // layoutParams are assigned again only when something changed, since assigning them
        // requests a new layout.
        if (params.leftMargin != left || params.topMargin != top ||
            params.width != right - left || params.height != bottom - top
        ) {
            params.leftMargin = left
            params.topMargin = top
            params.width = right - left
            params.height = bottom - top
            view.layoutParams = params
        }
        view.visibility = if (panelWanted && !panelSuppressed) View.VISIBLE else View.GONE
    }

    /** A panel too small to use is hidden, not closed, and comes back once the panel grows. */
    fun setPanelSuppressed(suppressed: Boolean) {
        // Repeating the current value does nothing.
        if (panelSuppressed == suppressed) return
        panelSuppressed = suppressed
        reapplyBounds()
    }

    fun onPause() {
        panel?.onPause()
    }

    fun onResume() {
        panel?.onResume()
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        latestReplyProxy = null
        // Downloads still waiting are dropped without any event.
        awaitingConfirmation.clear()
        // shutdownNow interrupts running transfers; runTransfer sees that, or destroyed, between
        // reads and aborts its stage.
        worker.shutdownNow()
        destroyPanel()
        cookieJar.flush()
    }

    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val raw = message.data
        if (raw == null || raw.length > MAX_MESSAGE_LENGTH) {
            return sendError(replyProxy, null, "Store message must be a reasonably sized JSON string")
        }
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return sendError(replyProxy, null, "Store message was not valid JSON")
        }
        val id = json.optString("id").takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
            ?: return sendError(replyProxy, null, "Store message requires an id")
        val method = json.optString("method")
        val params = json.optJSONObject("params") ?: JSONObject()
        try {
            // Store commands are handled and answered right here; only transfers move to the
            // worker.
            val result = when (method) {
                "open" -> {
                    val url = requireString(params, "url")
                    // The URL's origin must be one of the configured store sites; the path may be
                    // anything.
                    val origin = requireAllowedOrigin(url)
                    // Bounds are stored before the panel opens, so openPanel can place it straight
                    // away.
                    cssBounds = parseBounds(params.opt("bounds") as? JSONObject ?: throw IllegalArgumentException("bounds must be an object"))
                    openPanel(url, origin)
                    JSONObject().put("url", url)
                }
                "setBounds" -> {
                    cssBounds = parseBounds(params.opt("bounds") as? JSONObject ?: throw IllegalArgumentException("bounds must be an object"))
                    reapplyBounds()
                    JSONObject()
                }
                "close" -> {
                    closePanel()
                    JSONObject()
                }
                "seedSession" -> {
                    val origin = requireAllowedOrigin(requireString(params, "storeOrigin"))
                    val seed = StoreSessionSeed(requireString(params, "refreshToken"), requireString(params, "clientId"))
                    // Queued per origin and applied only once the panel has loaded a page of that
                    // origin, which may be later.
                    sessions.enqueue(origin, seed)
                    applySession()
                    JSONObject().put("storeOrigin", origin)
                }
                "clearSession" -> {
                    val origin = requireAllowedOrigin(requireString(params, "storeOrigin"))
                    // A null seed means clear; applySession turns it into clearing localStorage
                    // and sessionStorage.
                    sessions.enqueue(origin, null)
                    applySession()
                    JSONObject().put("storeOrigin", origin)
                }
                "confirmDownload" -> {
                    val download = awaitingConfirmation.remove(requireString(params, "downloadId"))
                        ?: throw IllegalArgumentException("Download is not waiting for confirmation.")
                    // Only a JSON boolean true remembers the host; the string "true" does not.
                    if (params.opt("remember") == true) trustedHosts += download.uri.host.lowercase(Locale.ROOT)
                    transfer(download)
                    JSONObject().put("downloadId", download.downloadId)
                }
                "cancelDownload" -> {
                    val downloadId = requireString(params, "downloadId")
                    // An unknown or already confirmed id answers with cancelled false, not an
                    // error.
                    JSONObject().put("downloadId", downloadId).put("cancelled", awaitingConfirmation.remove(downloadId) != null)
                }
                else -> throw IllegalArgumentException("Unknown store method")
            }
            sendResponse(replyProxy, id, result)
        } catch (error: Exception) {
            Log.w(TAG, "Store command failed: $method", error)
            sendError(replyProxy, id, error.message ?: "Store command failed")
        }
    }

    private fun openPanel(url: String, origin: String) {
        // The panel WebView is reused across opens, keeping its history and session.
        val view = panel ?: createPanel()
        panelWanted = true
        storeOrigin = origin
        reapplyBounds()
        // The URL it already shows is not loaded again, so reopening keeps the page as it was.
        if (view.url != url) view.loadUrl(url)
    }

    private fun closePanel() {
        panelWanted = false
        // Closing only hides the panel; it keeps its page and history for the next open.
        panel?.visibility = View.GONE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createPanel(): WebView {
        val view = WebView(root.context).apply {
            // Starts at 1×1 and hidden; reapplyBounds sizes and shows it.
            layoutParams = FrameLayout.LayoutParams(1, 1)
            visibility = View.GONE
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // File and content URLs are blocked, and http content is never loaded into https
                // pages.
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
            }
            DesktopViewport.configure(settings)
            webChromeClient = SilentWebChromeClient()
            webViewClient = object : WebViewClientCompat() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    // Official store experience links open the store site's own page for them.
                    experienceTarget(url.toString())?.let { target ->
                        storeOrigin?.let { view.loadUrl(it + target.storeItemPath) }
                        // The experience link itself is never loaded, even when no storeOrigin is
                        // set to redirect to.
                        return true
                    }
                    // Returning true cancels the load, so only http and https pages open in the
                    // panel.
                    return !url.scheme.equals("https", ignoreCase = true) &&
                        !url.scheme.equals("http", ignoreCase = true)
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // A session change in flight belongs to the page that is going away; it stays
                    // pending and is applied to the next page of its origin.
                    loadedOrigin = null
                    sessions.abortActive()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // Known only after a load finishes, so applySession never runs against a page
                    // that is still loading.
                    loadedOrigin = runCatching { originOf(URI(url)) }.getOrNull()
                    // When DesktopViewport gives a CSS width for this view, a script pins the
                    // page's viewport to it.
                    DesktopViewport.cssWidthFor(view.width, view.resources.displayMetrics.density)
                        ?.let { view.evaluateJavascript(DesktopViewport.pinScript(it), null) }
                    emitEvent("storeNavigation", JSONObject().put("url", url).put("canGoBack", view.canGoBack()))
                    // Each finished load is a chance for a pending session change of this origin
                    // to apply.
                    applySession()
                }

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // Only the panel is lost; the page can open it again.
                    Log.w(TAG, "Store panel renderer is gone")
                    destroyPanel()
                    emitEvent("storeClosed", JSONObject())
                    // Returning true tells WebView the crash was handled, so the app process is
                    // not killed along with the renderer.
                    return true
                }
            }
            setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
            }
        }
        // Added after the existing children of the FrameLayout root, so it draws above them.
        root.addView(view)
        panel = view
        return view
    }

    private fun destroyPanel() {
        val view = panel ?: return
        // Cleared first, so callbacks that arrive during teardown find no panel.
        panel = null
        panelWanted = false
        loadedOrigin = null
        sessions.abortActive()
        root.removeView(view)
        view.stopLoading()
        // An empty client is set before destroy, so late callbacks no longer reach this host's
        // handlers.
        view.webViewClient = WebViewClientCompat()
        view.destroy()
    }

    /**
     * Applies the pending seed or clear of the origin the panel shows, one at a time; the next one
     * waits for the page to take this one. The seed waits in the page until the site has defined
     * window.seedRefreshToken.
     */
    private fun applySession() {
        val view = panel ?: return
        val origin = loadedOrigin ?: return
        // Nothing happens unless the queue hands out a change for the loaded origin.
        val mutation = sessions.begin(origin) ?: return
        // Token and client id go into the script through JSONObject.quote, which escapes them as
        // string literals.
        val script = mutation.seed?.let { seed ->
            "(() => { const seed = () => window.seedRefreshToken ? " +
                "window.seedRefreshToken(${JSONObject.quote(seed.refreshToken)}, ${JSONObject.quote(seed.clientId)}) : " +
                "setTimeout(seed, 1000); seed(); })();"
        } ?: "(() => { window.localStorage.clear(); window.sessionStorage.clear(); })();"
        // The callback fires when the script returns, which may be before the seed retries in the
        // page have succeeded.
        view.evaluateJavascript(script) {
            sessions.complete(mutation)
            // Moves on to the next pending change only if this same panel still exists.
            if (panel === view) applySession()
        }
    }

    private fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        val candidate = AngularStoreDownloadPolicy.candidate(url, contentDisposition, mimeType)
        if (candidate == null) {
            return reject(url.substringBefore('?').substringAfterLast('/').ifBlank { "download" },
                "MelreDor can only download APK or OBB files from the store.")
        }
        val uri = try {
            // The URL must also pass the policy's own check, which receives the development
            // origin.
            AngularStoreDownloadPolicy.requireDownloadUri(url, developmentOrigin)
        } catch (error: Exception) {
            return reject(candidate.fileName, error.message ?: "Download URL is invalid.")
        }
        val download = StoreDownload(
            UUID.randomUUID().toString(),
            uri,
            userAgent,
            mimeType,
            candidate,
            contentLength.takeIf { it > 0 },
        )
        // Trust is keyed on the lower-case host alone; scheme, port and path play no part.
        val trusted = uri.host.lowercase(Locale.ROOT) in trustedHosts
        // Started is sent either way; known tells the page whether it has to ask for confirmation.
        emitDownload(
            AngularStoreDownloadEvent.Started(
                download.downloadId,
                candidate.fileName,
                candidate.kind,
                uri.host,
                download.totalBytes,
                trusted,
            ),
        )
        if (trusted) transfer(download) else awaitingConfirmation[download.downloadId] = download
    }

    private fun reject(fileName: String, reason: String) {
        emitDownload(AngularStoreDownloadEvent.Rejected(fileName, reason))
        showToast(reason)
    }

    private fun transfer(download: StoreDownload) {
        try {
            worker.execute { runTransfer(download) }
        } catch (_: RejectedExecutionException) {
            // A full worker fails the download at once instead of queuing it.
            failed(download, "Too many store downloads are waiting. Try again in a moment.")
        }
    }

    /** Follows up to five redirects, each checked again, with the panel's cookies. */
    private fun runTransfer(download: StoreDownload) {
        val operationId = "store-${download.downloadId}"
        // True while importStore holds an open stage that must be aborted on failure.
        var staged = false
        try {
            var uri = download.uri
            var connection: HttpURLConnection
            var redirects = 0
            while (true) {
                connection = (uri.toURL().openConnection() as HttpURLConnection).apply {
                    // Redirects are followed by hand, so each Location passes resolveRedirect and
                    // each hop gets the cookies for its own URL.
                    instanceFollowRedirects = false
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    AngularStoreDownloadPolicy.safeHeader(download.userAgent)?.let { setRequestProperty("User-Agent", it) }
                    AngularStoreDownloadPolicy.safeHeader(cookieJar.cookiesFor(uri.toString()))?.let { setRequestProperty("Cookie", it) }
                }
                val status = connection.responseCode
                // Set-Cookie from every hop, redirects included, is stored, so the next request
                // carries it.
                connection.headerFields["Set-Cookie"]?.forEach { value ->
                    AngularStoreDownloadPolicy.safeHeader(value)?.let { cookieJar.receive(uri.toString(), it) }
                }
                // Any status outside 3xx ends the loop; it is checked below.
                if (status !in 300..399) break
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                // A 3xx without Location, or a sixth redirect, fails the download.
                check(location != null && ++redirects <= MAX_REDIRECTS) { "The store's download redirects too often." }
                uri = AngularStoreDownloadPolicy.resolveRedirect(uri.toString(), location, developmentOrigin)
            }
            // responseCode reads the final status that the loop already received.
            check(connection.responseCode in 200..299) { "The store answered ${connection.responseCode}." }
            // A positive Content-Length from the server wins; otherwise the listener's length,
            // which may be null.
            val totalBytes = connection.contentLengthLong.takeIf { it > 0 } ?: download.totalBytes
            importStore.startInternalStage(
                operationId,
                download.candidate.fileName,
                download.mimeType?.take(256) ?: "application/octet-stream",
                totalBytes,
            )
            // Set only once the stage exists, so a failing startInternalStage leaves nothing to
            // abort.
            staged = true
            var offset = 0L
            var reported = 0L
            connection.inputStream.use { input ->
                val buffer = ByteArray(AngularImportPolicy.READ_CHUNK_BYTES)
                while (true) {
                    // Checked before each read, so destroy or the worker's interrupt stops the
                    // transfer between reads.
                    check(!destroyed && !Thread.currentThread().isInterrupted) { "The download was cancelled." }
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // copyOf hands over only the bytes just read, in a new array, because buffer
                    // is reused.
                    importStore.appendStage(operationId, offset, buffer.copyOf(read))
                    offset += read
                    // Progress is sent once at least 1 MiB has arrived since the last report, so
                    // small reads do not each raise an event.
                    if (offset - reported >= PROGRESS_STEP_BYTES) {
                        reported = offset
                        emitDownload(AngularStoreDownloadEvent.Progress(download.downloadId, offset, totalBytes))
                    }
                }
            }
            val descriptor = importStore.finishStage(operationId)
            // Cleared right after finishStage, so a failure later on does not abort a finished
            // stage.
            staged = false
            cookieJar.flush()
            emitDownload(AngularStoreDownloadEvent.Complete(download.downloadId, descriptor.sourceId, descriptor.sizeBytes))
            showToast("${descriptor.fileName} downloaded.")
        } catch (error: Exception) {
            Log.w(TAG, "Store download failed", error)
            // An error from abortStage is ignored, so the failure event still goes out.
            if (staged) runCatching { importStore.abortStage(operationId) }
            failed(download, error.message ?: "The download failed.")
        }
    }

    private fun failed(download: StoreDownload, error: String) {
        emitDownload(AngularStoreDownloadEvent.Failed(download.downloadId, error))
        showToast("MelreDor couldn't download ${download.candidate.fileName}.")
    }

    private fun emitDownload(event: AngularStoreDownloadEvent) {
        // totalBytes is sent as JSON null when it is not known.
        val payload = when (event) {
            is AngularStoreDownloadEvent.Started -> JSONObject()
                .put("type", "started")
                .put("downloadId", event.downloadId)
                .put("fileName", event.fileName)
                .put("kind", event.kind.wireName)
                .put("host", event.host)
                .put("totalBytes", event.totalBytes ?: JSONObject.NULL)
                .put("known", event.known)
            is AngularStoreDownloadEvent.Progress -> JSONObject()
                .put("type", "progress")
                .put("downloadId", event.downloadId)
                .put("transferredBytes", event.transferredBytes)
                .put("totalBytes", event.totalBytes ?: JSONObject.NULL)
            is AngularStoreDownloadEvent.Complete -> JSONObject()
                .put("type", "complete")
                .put("downloadId", event.downloadId)
                .put("sourceId", event.sourceId)
                .put("sizeBytes", event.sizeBytes)
            is AngularStoreDownloadEvent.Failed -> JSONObject()
                .put("type", "failed")
                .put("downloadId", event.downloadId)
                .put("error", event.error)
            is AngularStoreDownloadEvent.Rejected -> JSONObject()
                .put("type", "rejected")
                .put("fileName", event.fileName)
                .put("reason", event.reason)
        }
        emitEvent("storeDownload", payload)
    }

    /** Events go to the proxy of the page's last accepted message, on the WebView's thread. */
    private fun emitEvent(event: String, payload: JSONObject) {
        // Until the page has sent a message there is no proxy, and events are dropped.
        postMessage(latestReplyProxy, JSONObject().put("type", "event").put("event", event).put("payload", payload))
    }

    /**
     * The same CSS-to-pixel rules as the UI host's overlays: the panel lies inside the page's
     * viewport, give or take one CSS pixel.
     */
    private fun parseBounds(value: JSONObject): CssBounds {
        // Missing fields, non-numbers, NaN and infinities are refused.
        fun number(name: String): Double = (value.opt(name) as? Number)?.toDouble()
            ?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("$name must be a finite number")
        val bounds = CssBounds(
            number("x"),
            number("y"),
            number("width"),
            number("height"),
            number("viewportWidth"),
            number("viewportHeight"),
        )
        require(bounds.x >= 0 && bounds.y >= 0) { "Store panel bounds cannot start outside the viewport" }
        require(bounds.width > 0 && bounds.height > 0) { "Store panel size must be positive" }
        require(bounds.viewportWidth > 0 && bounds.viewportHeight > 0) { "Viewport size must be positive" }
        // One CSS pixel of slack: with a 1280 viewport, x 0 and width 1281 pass, while width 1282
        // is refused.
        require(bounds.x + bounds.width <= bounds.viewportWidth + 1 &&
            bounds.y + bounds.height <= bounds.viewportHeight + 1
        ) { "Store panel exceeds the viewport" }
        return bounds
    }

    private fun requireAllowedOrigin(url: String): String {
        val origin = runCatching { originOf(URI(url)) }.getOrNull()
        // Malformed URLs and sites outside the configured list are refused alike.
        require(origin != null && origin in allowedInitialOrigins) { "The store panel can't open that site." }
        return origin
    }

    /**
     * Also refuses empty strings and strings over 8192 characters.
     */
    private fun requireString(params: JSONObject, name: String): String =
        (params.opt(name) as? String)?.takeIf { it.isNotEmpty() && it.length <= MAX_FIELD_LENGTH }
            ?: throw IllegalArgumentException("$name must be a string")

    private fun sendResponse(replyProxy: JavaScriptReplyProxy, id: String, result: JSONObject) {
        postMessage(replyProxy, JSONObject().put("type", "response").put("id", id).put("ok", true).put("result", result))
    }

    private fun sendError(replyProxy: JavaScriptReplyProxy, id: String?, message: String) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("id", id ?: JSONObject.NULL)
                .put("ok", false)
                .put("error", JSONObject().put("message", message)),
        )
    }

    private fun postMessage(replyProxy: JavaScriptReplyProxy?, message: JSONObject) {
        // Nothing is sent without a proxy.
        if (replyProxy == null) return
        val encoded = message.toString()
        angularView.post {
            if (destroyed) return@post
            try {
                replyProxy.postMessage(encoded)
            } catch (error: Exception) {
                // A proxy that fails is forgotten, so later events stop going to it; a newer proxy
                // is kept.
                if (latestReplyProxy === replyProxy) latestReplyProxy = null
                Log.w(TAG, "Could not deliver store message to Angular", error)
            }
        }
    }

    companion object {
        private const val TAG = "MelreDorStore"
        private const val BRIDGE_NAME = "melredorStoreHost"
        private const val APP_HOST = "appassets.androidplatform.net"
        private const val APP_ORIGIN = "https://$APP_HOST"
        private const val MAX_ID_LENGTH = 128
        private const val MAX_MESSAGE_LENGTH = 64 * 1024
        private const val MAX_FIELD_LENGTH = 8 * 1024
        private const val MAX_REDIRECTS = 5
        private const val TIMEOUT_MS = 30_000
        /**
         * 1 MiB between progress events.
         */
        private const val PROGRESS_STEP_BYTES = 1024L * 1024L
        /**
         * A numeric id of 1 to 32 digits, optionally followed by more path.
         */
        private val EXPERIENCE_PATH = Regex("^/experiences/(\\d{1,32})(?:/.*)?$")

        internal fun isTrustedAngularOrigin(scheme: String?, host: String?, port: Int): Boolean =
            scheme.equals("https", ignoreCase = true) &&
                host.equals(APP_HOST, ignoreCase = true) &&
                (port == -1 || port == 443)

        /** scheme://host[:port] in lower case, the default port left out; null for other URIs. */
        internal fun originOf(uri: URI): String? {
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "https" && scheme != "http") return null
            val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return null
            // A URI with user info has no origin here.
            if (uri.rawUserInfo != null) return null
            val port = uri.port.takeIf { it != -1 && it != (if (scheme == "https") 443 else 80) }
            return "$scheme://$host" + (port?.let { ":$it" } ?: "")
        }

        /** The experience that an official store link names, such as /experiences/1234. */
        internal fun experienceTarget(url: String): MetaExperienceTarget? {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            if (!uri.scheme.equals("https", true) || !uri.host.equals("www.meta.com", true)) return null
            // The path must be /experiences/ followed by digits, then nothing or a further path.
            val id = EXPERIENCE_PATH.find(uri.path.orEmpty())?.groupValues?.get(1) ?: return null
            // The link counts only if it starts with the target's storeAppUrl.
            return MetaExperienceTarget(id).takeIf { url.startsWith(it.storeAppUrl) }
        }
    }
}
