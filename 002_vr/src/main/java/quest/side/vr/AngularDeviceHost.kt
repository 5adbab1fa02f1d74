/*
 * Serves a JSON request and response bridge between the page loaded in a WebView and on-device
 * services: LocalAdb exec, restore, file pull and push, logcat streaming, APK installs from staged
 * uploads, imports or HTTPS URLs, and boot startup preferences. Each message is size-checked,
 * parsed, tied to a renderer session through the session tracker, and dispatched by its method
 * name. Replies go back through the reply proxy that carried the request, while unsolicited events
 * such as progress, status, install status and logcat data go to the most recent proxy and
 * session. Long-running work returns through callbacks that move onto the WebView's thread with
 * post, and they check again that the session is active and the host is not destroyed before
 * replying. When a new session replaces the old one, or the host is destroyed, the operations,
 * downloads and stagings the host tracks are cancelled; installBridge must run before any message
 * can arrive.
 */
package quest.side.vr

import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject
import quest.side.vr.boot.BootStartupPreferences
import quest.side.vr.boot.BootStartupStatus
import quest.side.vr.devicecontrols.DeviceHostSessionTracker
import quest.side.vr.devicecontrols.LocalAdbExecResult
import quest.side.vr.devicecontrols.LocalAdbOperationTicket
import quest.side.vr.devicecontrols.LocalAdbPushResult
import quest.side.vr.devicecontrols.LocalAdbSessionError
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.LocalAdbSessionResult
import quest.side.vr.devicecontrols.LocalAdbSessionStatus
import quest.side.vr.devicecontrols.LocalAdbSubmission

/**
 * Owns the bridge for one WebView. The view's context supplies the cache directory, settings
 * access and package name, and the view's post queue is where completions and events are lined up
 * before they reach the page.
 */
internal class AngularDeviceHost(
    private val angularView: WebView,
    private val importStore: AngularImportStore,
) {
    /**
     * Scratch files for pull and push transfers live in their own directory under the app cache.
     * The store is cleared on destroy and whenever owned operations are cancelled.
     */
    private val transfers = DeviceHostTransferStore(File(angularView.context.cacheDir, "device-host-transfers"))
    private val logcatStreamer = DeviceHostLogcatStreamer(angularView.context)
    /**
     * The installer is given emitApkInstallStatus as its status callback and the import store's
     * release as a function it can call.
     */
    private val apkInstaller = AngularApkInstallCoordinator(angularView.context, ::emitApkInstallStatus, importStore::release)
    /**
     * Holds the operation ids of APK uploads that the bridge is staging chunk by chunk. Chunk and
     * finish calls need the id to be present here, and a duplicate add is refused at start.
     */
    private val apkStageOperations = ConcurrentHashMap.newKeySet<String>()
    /**
     * Runs URL downloads off the message thread. When the worker refuses a task, the request is
     * answered with a busy error.
     */
    private val apkUrlWorker = newBoundedAngularBridgeWorker("MelreDorApkDownload")
    /**
     * Holds URL installs in flight, keyed by operation id. handleMessage admits only one while the
     * map is non-empty, and the worker removes its own entry when it ends.
     */
    private val apkUrlInstalls = ConcurrentHashMap<String, UrlInstall>()
    /**
     * Holds the tickets of accepted LocalAdb operations so that a session change or destroy can
     * cancel them. deliverCompletion removes each ticket as its operation finishes.
     */
    private val ownedOperations = ConcurrentHashMap.newKeySet<LocalAdbOperationTicket>()
    /**
     * Maps the page's operationId to its ticket so that cancel can find it. Removal uses the
     * two-argument form, so a newer ticket under the same id is kept.
     */
    private val ownedPublicOperations = ConcurrentHashMap<String, LocalAdbOperationTicket>()
    /**
     * Records, per operation id, the time in milliseconds since the epoch when a progress event
     * was last posted. emitProgress reads it to space intermediate events at least
     * PROGRESS_INTERVAL_MS apart.
     */
    private val progressPublishedAt = ConcurrentHashMap<String, Long>()
    private val sessions = DeviceHostSessionTracker()
    /**
     * Volatile because worker threads and posted callbacks read it. Once set to true it is never
     * reset.
     */
    @Volatile private var destroyed = false
    /**
     * Set only after the listener is registered, so destroy removes a listener only when one was
     * added.
     */
    private var bridgeInstalled = false
    /**
     * Receives events that are not tied to a request. Each accepted message replaces it, and it is
     * cleared when posting to it throws.
     */
    @Volatile private var latestReplyProxy: JavaScriptReplyProxy? = null
    /**
     * Names the session that accompanies events sent to latestReplyProxy; the two are set
     * together.
     */
    @Volatile private var latestSessionId: String? = null

    /**
     * Incoming limits: a message may be at most 131072 characters, encoded chunk data at most
     * 65536 characters, and ids and session ids at most 128 characters. Pull and push timeouts
     * must lie between 1 s and 300 s, and an APK download follows at most 5 redirects.
     */
    companion object {
        private const val TAG = "MelreDorAngularDevice"
        private const val BRIDGE_NAME = "melredorDeviceHost"
        /**
         * The WebView delivers messages only from this origin. isTrustedAngularOrigin then checks
         * the scheme, host and port once more.
         */
        private const val APP_ORIGIN = "https://appassets.androidplatform.net"
        private const val APP_HOST = "appassets.androidplatform.net"
        private const val MAX_MESSAGE_LENGTH = 128 * 1024
        private const val MAX_REMOTE_PATH_LENGTH = 1_024
        private const val MAX_ID_LENGTH = 128
        private const val MAX_ENCODED_CHUNK_LENGTH = 64 * 1024
        /**
         * Used for pushed files when the request gives no mode. A request may give any value from
         * 0 to 511.
         */
        private const val DEFAULT_FILE_MODE = 420
        private const val PROGRESS_INTERVAL_MS = 100L
        private const val MIN_OPERATION_TIMEOUT_MS = 1_000L
        private const val MAX_OPERATION_TIMEOUT_MS = 300_000L
        private const val MAX_APK_REDIRECTS = 5
        private const val APK_CONNECT_TIMEOUT_MS = 15_000
        private const val APK_READ_TIMEOUT_MS = 30_000
    }

    /**
     * Returns false and registers nothing when the WebView lacks origin-restricted message
     * listeners, so the caller can tell the bridge is unavailable. Otherwise each message from an
     * allowed origin in the main frame goes to handleMessage along with its reply proxy.
     */
    fun installBridge(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted WebMessage listener")
            return false
        }
        // The origin set limits which pages the WebView will deliver from. The lambda also drops
        // messages from subframes and from origins that fail the stricter check.
        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!isMainFrame || !isTrustedAngularOrigin(sourceOrigin)) {
                // A rejected message gets no reply, only a log entry.
                Log.w(TAG, "Rejected DeviceHost message from $sourceOrigin (mainFrame=$isMainFrame)")
                return@addWebMessageListener
            }
            handleMessage(message, replyProxy)
        }
        bridgeInstalled = true
        return true
    }

    /**
     * Runs once; any later call returns at once.
     */
    fun destroy() {
        if (destroyed) return
        // Set first, so posted callbacks, postMessage and a running download's checkNotCancelled
        // all see the host as gone while the teardown below runs.
        destroyed = true
        if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        // With the event target cleared, later install, status or progress events have nowhere to
        // go.
        latestReplyProxy = null
        latestSessionId = null
        cancelOwnedOperations()
        cancelUrlInstalls()
        abortApkStages()
        apkInstaller.destroy()
        // checkNotCancelled also treats an interrupted worker thread as cancelled, and
        // cancelUrlInstalls above has already disconnected any open download.
        apkUrlWorker.shutdownNow()
        logcatStreamer.destroy()
        transfers.clear()
        sessions.clear()
    }

    /**
     * Sends the current install permission to the page on every resume, because it can change
     * while the app is in the background. The installer then gets its own resume call.
     */
    fun onResume() {
        if (destroyed) return
        emitApkInstallPermission()
        apkInstaller.onResume()
    }

    /**
     * Validation runs in a fixed order, and each failure replies and stops: payload size and JSON
     * syntax, then id, then sessionId, then the session claim. Until id and sessionId are known,
     * errors go through sendProtocolError, which can leave them out. After that, an
     * IllegalArgumentException thrown by any handler becomes an invalid_request reply carrying its
     * message. Any other exception is logged and answered with a generic internal_error.
     */
    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val data = message.data
        // A null payload, or one longer than 131072 characters, is refused before any parsing.
        if (data == null || data.length > MAX_MESSAGE_LENGTH) {
            sendProtocolError(replyProxy, null, null, "Message must be a reasonably sized JSON string.")
            return
        }
        val request = try {
            JSONObject(data)
        } catch (e: Exception) {
            sendProtocolError(replyProxy, null, null, "Message was not valid JSON.")
            return
        }
        val id = validId(request)
        if (id == null) {
            sendProtocolError(replyProxy, null, null, "Message requires a non-empty string id.")
            return
        }
        val sessionId = validSessionId(request)
        if (sessionId == null) {
            sendProtocolError(replyProxy, null, id, "Message requires a non-empty string sessionId.")
            return
        }
        // A Stale claim is refused with stale_session and does not change the event target. A
        // Replaced claim first cancels everything the host tracks. Current and Initial go on
        // unchanged.
        when (val claim = sessions.claim(sessionId)) {
            DeviceHostSessionTracker.Claim.Stale -> {
                sendError(
                    replyProxy,
                    sessionId,
                    id,
                    LocalAdbSessionError("stale_session", "This DeviceHost renderer session has been replaced."),
                )
                return
            }
            // A new renderer session took over: drop everything the previous one started.
            is DeviceHostSessionTracker.Claim.Replaced -> {
                // This cleanup runs before the new session's request is handled, so an operationId
                // the new session reuses cannot collide with an entry left over from the old one.
                cancelOwnedOperations()
                cancelUrlInstalls()
                abortApkStages()
            }
            DeviceHostSessionTracker.Claim.Current,
            DeviceHostSessionTracker.Claim.Initial -> Unit
        }
        // Only requests that passed the claim move the event target, so events follow the latest
        // accepted session.
        latestReplyProxy = replyProxy
        latestSessionId = sessionId

        try {
            // A missing or non-string method, or one longer than 128 characters, throws here and
            // becomes invalid_request.
            val method = requireBoundedString(request, "method", 128)
            val params = paramsObject(request)
            when (method) {
                "getStatus" -> sendResponse(replyProxy, sessionId, id, LocalAdbSessionManager.status(angularView.context).toJson())
                "getDeviceInfo" -> sendResponse(replyProxy, sessionId, id, deviceInfo())
                "exec" -> {
                    val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                    // Each entry must be a string. An empty array passes this check and becomes an
                    // empty list.
                    val command = requireStringArray(params, "command")
                    val timeoutMs = optionalWholeLong(params, "timeoutMs") ?: LocalAdbSessionManager.DEFAULT_EXEC_TIMEOUT_MS
                    // The exec reply comes only from deliverCompletion once the command ends.
                    // submit replies now only when the manager refuses the operation, and
                    // registering the operationId lets cancel reach it.
                    submit(
                        replyProxy,
                        sessionId,
                        id,
                        operationId,
                        submission = LocalAdbSessionManager.execute(angularView.context, operationId, command, timeoutMs) { ticket, result ->
                            deliverCompletion(ticket, replyProxy, sessionId, id, result, operationId)
                        },
                    )
                }
                "pullStart", "pullChunk", "pullFinish", "pushStart", "pushChunk", "pushFinish" ->
                    handleTransferMessage(replyProxy, sessionId, id, params, method)
                "restore" -> {
                    val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                    val timeoutMs = optionalWholeLong(params, "timeoutMs") ?: LocalAdbSessionManager.DEFAULT_RESTORE_TIMEOUT_MS
                    // Restore also answers through deliverCompletion. On success it additionally
                    // emits a status event carrying the new session status.
                    submit(
                        replyProxy,
                        sessionId,
                        id,
                        operationId,
                        submission = LocalAdbSessionManager.restore(angularView.context, operationId, timeoutMs) { ticket, result ->
                            deliverCompletion(ticket, replyProxy, sessionId, id, result, operationId)
                        },
                    )
                }
                "logcatStart" -> {
                    val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                    // Any format string other than threadtime is refused before the streamer is
                    // touched.
                    if (requireBoundedString(params, "format", 32) != "threadtime") {
                        throw IllegalArgumentException("Only the threadtime logcat format is supported")
                    }
                    // Chunks and the end notice go out through emitLogcatChunk and emitLogcatEnd.
                    // The immediate reply tells the page which chunk size to expect, and a
                    // Rejected start is answered with the streamer's own error.
                    when (
                        val start = logcatStreamer.start(
                            sessionId,
                            operationId,
                            { chunk -> emitLogcatChunk(replyProxy, sessionId, operationId, chunk) },
                            { end -> emitLogcatEnd(replyProxy, sessionId, operationId, end) },
                        )
                    ) {
                        DeviceHostLogcatStart.Started ->
                            sendResponse(
                                replyProxy,
                                sessionId,
                                id,
                                JSONObject()
                                    .put("operationId", operationId)
                                    .put("chunkSize", DeviceHostLogcatPolicy.CHUNK_BYTES),
                            )
                        is DeviceHostLogcatStart.Rejected -> sendError(replyProxy, sessionId, id, start.error)
                    }
                }
                "logcatAck" -> {
                    val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                    val sequence = requireWholeLong(params, "sequence")
                    if (sequence < 0) throw IllegalArgumentException("sequence must not be negative")
                    // The streamer decides whether this sequence is the one awaiting
                    // acknowledgement, and a false answer becomes invalid_request.
                    if (!logcatStreamer.acknowledge(sessionId, operationId, sequence)) {
                        throw IllegalArgumentException("No matching logcat chunk is awaiting acknowledgement")
                    }
                    sendResponse(
                        replyProxy,
                        sessionId,
                        id,
                        JSONObject().put("operationId", operationId).put("sequence", sequence).put("acknowledged", true),
                    )
                }
                "cancel" -> {
                    val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                    // One operationId can name several kinds of work, so cancel tries every kind
                    // and reports true if any of them stopped something.
                    val ticket = ownedPublicOperations[operationId]
                    val transferCancelled = transfers.finish(sessionId, operationId)
                    // Each later line calls its cancel before the ||, so a true from an earlier
                    // kind never skips a later one. For example, a pull with a live ticket still
                    // has its logcat, staging, URL and installer checks run.
                    var cancelled = (ticket != null && LocalAdbSessionManager.cancel(ticket)) || transferCancelled
                    cancelled = logcatStreamer.cancel(sessionId, operationId) || cancelled
                    // abortStage runs only when this host still had the id registered as a bridge
                    // staging.
                    cancelled = (apkStageOperations.remove(operationId) && importStore.abortStage(operationId)) || cancelled
                    cancelled = cancelUrlInstall(operationId) || cancelled
                    cancelled = apkInstaller.cancel(operationId) || cancelled
                    sendResponse(replyProxy, sessionId, id, JSONObject().put("operationId", operationId).put("cancelled", cancelled))
                }
                "installApkStageStart" -> {
                    // Registering the id first makes a second start with the same id fail. If the
                    // store then refuses the file name, type or size, the id is unregistered
                    // before the error propagates.
                    val operationId = requireInstallOperationId(params)
                    if (!apkStageOperations.add(operationId)) throw IllegalArgumentException("APK staging already exists")
                    val stage = try {
                        val fileName = AngularImportPolicy.requireFileName(requireBoundedString(params, "fileName", 255))
                        // When contentType is absent or JSON null, it defaults to the APK MIME
                        // type.
                        val contentType = optionalBoundedString(params, "contentType", 256) ?: "application/vnd.android.package-archive"
                        importStore.startInternalStage(operationId, fileName, contentType, requireWholeLong(params, "sizeBytes"))
                    } catch (e: Exception) {
                        apkStageOperations.remove(operationId)
                        throw e
                    }
                    // The reply carries sourceId, which later identifies the import for installing
                    // and releasing, plus a chunk size for the page to use.
                    sendResponse(
                        replyProxy,
                        sessionId,
                        id,
                        JSONObject()
                            .put("operationId", stage.operationId)
                            .put("sourceId", stage.sourceId)
                            .put("sizeBytes", stage.sizeBytes)
                            .put("chunkSize", 49152),
                    )
                }
                "installApkStageChunk" -> {
                    val operationId = requireInstallOperationId(params)
                    if (!apkStageOperations.contains(operationId)) throw IllegalArgumentException("APK staging is not active")
                    val encoded = requireBoundedString(params, "data", MAX_ENCODED_CHUNK_LENGTH)
                    // data is base64 text of at most 65536 characters. An undecodable value is
                    // reported as invalid base64, not with the decoder's own message.
                    val bytes = try {
                        Base64.getDecoder().decode(encoded)
                    } catch (e: IllegalArgumentException) {
                        throw IllegalArgumentException("data must be valid base64")
                    }
                    val offset = requireWholeLong(params, "offset")
                    // The store receives the page's offset along with the decoded bytes, and its
                    // return value is echoed back as bytesWritten.
                    val bytesWritten = importStore.appendStage(operationId, offset, bytes)
                    sendResponse(
                        replyProxy,
                        sessionId,
                        id,
                        JSONObject().put("operationId", operationId).put("offset", offset).put("bytesWritten", bytesWritten),
                    )
                }
                "installApkStageFinish" -> {
                    val operationId = requireInstallOperationId(params)
                    // The registration is removed first, so a failed finish cannot be retried with
                    // the same id; the stage is aborted instead.
                    if (!apkStageOperations.remove(operationId)) throw IllegalArgumentException("APK staging is not active")
                    val descriptor = try {
                        importStore.finishStage(operationId)
                    } catch (e: Exception) {
                        importStore.abortStage(operationId)
                        throw e
                    }
                    // The lease ties the finished source to this operation. If the installer
                    // throws, the lease is released only when this call created it, so an earlier
                    // holder's lease stays in place.
                    val lease = importStore.acquireClaimedApkLease(descriptor.sourceId, operationId)
                    val status = try {
                        // This path and the URL download pass true. installApkFromImport instead
                        // passes whether the import's origin is Internal.
                        apkInstaller.start(operationId, lease.descriptor, true)
                    } catch (error: Exception) {
                        if (lease.newlyAcquired) importStore.releaseInstallLease(descriptor.sourceId, operationId)
                        throw error
                    }
                    sendResponse(replyProxy, sessionId, id, status.toJson())
                }
                "installApkStageAbort" -> {
                    val operationId = requireInstallOperationId(params)
                    // Abort answers false rather than an error when the id is unknown or the store
                    // reports nothing to abort.
                    val aborted = apkStageOperations.remove(operationId) && importStore.abortStage(operationId)
                    sendResponse(replyProxy, sessionId, id, JSONObject().put("operationId", operationId).put("aborted", aborted))
                }
                "installApkFromUrl" -> {
                    val operationId = requireInstallOperationId(params)
                    val requestedUrl = requireBoundedString(params, "url", 4096)
                    // validateDownloadUrl returns null for any URL it does not accept, and that is
                    // reported as not being an absolute HTTPS APK URL.
                    val downloadUrl = AngularApkInstallProtocol.validateDownloadUrl(requestedUrl)
                        ?: throw IllegalArgumentException("url must be an absolute HTTPS APK URL")
                    // fileName defaults to download.apk, and either way it must pass the import
                    // policy and end in .apk.
                    val fileName = AngularImportPolicy.requireFileName(optionalBoundedString(params, "fileName", 255) ?: "download.apk")
                    val expectedSizeBytes = optionalWholeLong(params, "expectedSizeBytes")
                    // The upper bound is MAX_IMPORT_BYTES (8 GiB). Zero and negative sizes are
                    // rejected too.
                    if (expectedSizeBytes != null && expectedSizeBytes !in 1L..AngularImportPolicy.MAX_IMPORT_BYTES) {
                        throw IllegalArgumentException("expectedSizeBytes exceeds the supported APK size")
                    }
                    if (AngularImportPolicy.kindForFileName(fileName) != AngularImportKind.Apk) {
                        throw IllegalArgumentException("fileName must end in .apk")
                    }
                    // A status in permission_required means an earlier install is waiting for the
                    // user to grant install permission. Only the same operationId may continue it,
                    // reusing that status's sourceId, and no download happens on this path; the
                    // reply is the installer's new status.
                    val currentStatus = apkInstaller.status()
                    if (currentStatus?.phase == "permission_required") {
                        if (currentStatus.operationId != operationId) {
                            throw IllegalArgumentException("Another APK installation is waiting for install permission")
                        }
                        if (!apkInstaller.canInstallPackages()) {
                            sendError(
                                replyProxy,
                                sessionId,
                                id,
                                LocalAdbSessionError("install_permission_required", "Allow MelreDor to install unknown apps, then try again."),
                            )
                            return
                        }
                        val lease = importStore.acquireClaimedApkLease(currentStatus.sourceId, operationId)
                        val status = try {
                            apkInstaller.start(operationId, lease.descriptor, true)
                        } catch (error: Exception) {
                            if (lease.newlyAcquired) importStore.releaseInstallLease(currentStatus.sourceId, operationId)
                            throw error
                        }
                        sendResponse(replyProxy, sessionId, id, status.toJson())
                        return
                    }
                    // For a fresh download, the permission is checked before anything is fetched.
                    if (!apkInstaller.canInstallPackages()) {
                        sendError(
                            replyProxy,
                            sessionId,
                            id,
                            LocalAdbSessionError("install_permission_required", "Allow MelreDor to install unknown apps, then try again."),
                        )
                        return
                    }
                    // Only one installer run and one URL download may exist at a time. A terminal
                    // status left by an earlier run does not block a new one.
                    if (currentStatus != null && !currentStatus.isTerminal) {
                        throw IllegalArgumentException("Another APK installation is already active")
                    }
                    if (apkUrlInstalls.isNotEmpty()) throw IllegalArgumentException("Another APK download is already active")
                    val download = UrlInstall(operationId, sessionId, replyProxy)
                    // putIfAbsent refuses an operationId that is already registered.
                    if (apkUrlInstalls.putIfAbsent(operationId, download) != null) {
                        throw IllegalArgumentException("An APK URL installation with this operationId is already active")
                    }
                    // Nothing is sent from here on success. downloadApkAndInstall later answers
                    // this request id from the worker, with the installer status or an error.
                    try {
                        apkUrlWorker.execute {
                            downloadApkAndInstall(download, id, downloadUrl, fileName, expectedSizeBytes)
                        }
                    } catch (e: RejectedExecutionException) {
                        // The two-argument remove drops only the entry this call added.
                        apkUrlInstalls.remove(operationId, download)
                        sendError(replyProxy, sessionId, id, LocalAdbSessionError("busy", "The APK downloader is busy. Try again in a moment."))
                    }
                }
                "getInstallPermission" -> sendResponse(
                    replyProxy,
                    sessionId,
                    id,
                    JSONObject().put("canInstallPackages", apkInstaller.canInstallPackages()),
                )
                "getInstallStatus" -> {
                    // operationId is optional, and when given it must pass the import policy. The
                    // reply is JSON null when the installer has no matching status.
                    val operationId = optionalBoundedString(params, "operationId", MAX_ID_LENGTH)
                        ?.let(AngularImportPolicy::requireOperationId)
                    sendResponse(replyProxy, sessionId, id, apkInstaller.status(operationId)?.toJson())
                }
                "cancelInstall" -> {
                    val operationId = requireInstallOperationId(params)
                    // Both cancels run before their results are combined, so a URL download and an
                    // installer run under the same id both stop.
                    val urlInstallCancelled = cancelUrlInstall(operationId)
                    val installCancelled = apkInstaller.cancel(operationId)
                    sendResponse(
                        replyProxy,
                        sessionId,
                        id,
                        JSONObject().put("operationId", operationId).put("cancelled", urlInstallCancelled || installCancelled),
                    )
                }
                "releaseInstallSource" -> {
                    val sourceId = AngularImportPolicy.requireSourceId(requireBoundedString(params, "sourceId", 128))
                    // A source that the installer is still preparing cannot be released. Otherwise
                    // the reply reports whether the store released it.
                    if (apkInstaller.isPreparingSource(sourceId)) {
                        throw IllegalArgumentException("APK staging cannot be released while installation is being prepared")
                    }
                    sendResponse(replyProxy, sessionId, id, JSONObject().put("sourceId", sourceId).put("released", importStore.release(sourceId)))
                }
                "requestInstallPermission" -> sendResponse(
                    replyProxy,
                    sessionId,
                    id,
                    JSONObject()
                        .put("opened", apkInstaller.requestInstallPermission())
                        .put("canInstallPackages", apkInstaller.canInstallPackages()),
                )
                "installApkFromImport" -> {
                    val operationId = requireInstallOperationId(params)
                    // Imports wait while any URL download is active, because that download starts
                    // the installer itself.
                    if (apkUrlInstalls.isNotEmpty()) throw IllegalArgumentException("An APK download is already active")
                    val sourceId = AngularImportPolicy.requireSourceId(requireBoundedString(params, "sourceId", 128))
                    val currentStatus = apkInstaller.status()
                    // A non-terminal run that is not waiting for permission blocks new installs.
                    // Repeating the same operationId and sourceId is answered with the current
                    // status instead of an error, so a retried request does not start a second
                    // run.
                    if (currentStatus != null && !currentStatus.isTerminal && currentStatus.phase != "permission_required") {
                        if (currentStatus.operationId != operationId || currentStatus.sourceId != sourceId) {
                            throw IllegalArgumentException("Another APK installation is already active")
                        }
                        sendResponse(replyProxy, sessionId, id, currentStatus.toJson())
                        return
                    }
                    val lease = importStore.acquireClaimedApkLease(sourceId, operationId)
                    val status = try {
                        apkInstaller.start(operationId, lease.descriptor, lease.descriptor.origin == AngularImportOrigin.Internal)
                    } catch (error: Exception) {
                        if (lease.newlyAcquired) importStore.releaseInstallLease(sourceId, operationId)
                        throw error
                    }
                    sendResponse(replyProxy, sessionId, id, status.toJson())
                }
                "getBootStartupStatus" -> sendResponse(
                    replyProxy,
                    sessionId,
                    id,
                    BootStartupPreferences.readStatus(angularView.context).toJson(),
                )
                "setBootStartupEnabled" -> {
                    // opt returns the raw JSON value, so strings such as "true" and numbers are
                    // refused; only JSON booleans pass.
                    val requested = params.opt("enabled")
                    if (requested !is Boolean) throw IllegalArgumentException("enabled must be a boolean")
                    // Enabling requires the overlay permission and otherwise fails with
                    // startup_permission_failed, while disabling is accepted without it. The reply
                    // is the status read back after the change.
                    if (requested && !Settings.canDrawOverlays(angularView.context)) {
                        sendError(
                            replyProxy,
                            sessionId,
                            id,
                            LocalAdbSessionError(
                                "startup_permission_failed",
                                "MelreDor needs permission to open its startup screen. Connect Device Controls and enable startup again.",
                            ),
                        )
                        return
                    }
                    BootStartupPreferences.setEnabled(angularView.context, requested)
                    sendResponse(
                        replyProxy,
                        sessionId,
                        id,
                        BootStartupPreferences.readStatus(angularView.context).toJson(),
                    )
                }
                "consumeBootOptimizerResumed" -> sendResponse(
                    replyProxy,
                    sessionId,
                    id,
                    JSONObject().put(
                        "resumed",
                        BootStartupPreferences.consumeOptimizerResumed(angularView.context),
                    ),
                )
                else -> sendError(
                    replyProxy,
                    sessionId,
                    id,
                    LocalAdbSessionError("unknown_method", "Unknown DeviceHost method: $method"),
                )
            }
        } catch (e: IllegalArgumentException) {
            // Handler messages reach the page through this reply, because invalid_request carries
            // the thrown message.
            sendError(
                replyProxy,
                sessionId,
                id,
                LocalAdbSessionError("invalid_request", e.message ?: "Invalid DeviceHost request."),
            )
        } catch (e: Exception) {
            // Other exceptions are logged with their stack trace, but the page only receives a
            // fixed message.
            Log.e(TAG, "DeviceHost request failed", e)
            sendError(replyProxy, sessionId, id, LocalAdbSessionError("internal_error", "The DeviceHost request failed."))
        }
    }

    /**
     * Runs on apkUrlWorker. It opens the download, streams it into an internal stage, finishes the
     * stage, takes a lease, starts the installer and then answers the original request id.
     * Cancellation is checked between steps and before each read. On failure the stage is aborted
     * and the source released, unless the installer already holds it, and the page gets cancelled
     * or apk_download_failed; the finally block disconnects and unregisters the download on every
     * exit.
     */
    private fun downloadApkAndInstall(
        download: UrlInstall,
        requestId: String,
        initialUrl: String,
        fileName: String,
        expectedSizeBytes: Long?,
    ) {
        // Becomes true once the installer has started with the staged source. From then on, a
        // later failure must not release that source.
        var installTransferredPackage = false
        try {
            val connection = openApkDownload(download, initialUrl)
            // The protocol helper combines the server's Content-Length with the page's
            // expectedSizeBytes. A null result means the size is unknown, which turns off the
            // end-of-stream size check below.
            val declaredSize = AngularApkInstallProtocol.boundedDownloadSize(connection.contentLengthLong, expectedSizeBytes)
            checkNotCancelled(download)
            val stage = importStore.startInternalStage(
                download.operationId,
                fileName,
                connection.contentType?.take(256) ?: "application/vnd.android.package-archive",
                declaredSize,
            )
            // stageStarted tells both the catch block and cancelUrlInstall that there is a stage
            // to abort, and sourceId lets the catch block release it.
            download.stageStarted = true
            download.sourceId = stage.sourceId
            emitProgress(download.sessionId, download.operationId, "download", 0L, declaredSize)
            // Bytes are appended at a running offset. For example, reads of 8192, 8192 and 100
            // bytes are appended at offsets 0, 8192 and 16384 and end at 16484, which must equal
            // declaredSize when a size was given.
            connection.inputStream.use { input ->
                val buffer = ByteArray(AngularImportPolicy.READ_CHUNK_BYTES)
                var offset = 0L
                while (true) {
                    checkNotCancelled(download)
                    val read = input.read(buffer)
                    if (read < 0) break
                    // At this point read can only be 0, and a read that returns no bytes without
                    // ending the stream is treated as a stalled download.
                    if (read <= 0) throw IllegalArgumentException("APK download stopped unexpectedly")
                    // A full buffer is handed over as it is and then refilled by the next read. A
                    // partial read is copied to its exact length.
                    val data = if (read == buffer.size) buffer else buffer.copyOf(read)
                    importStore.appendStage(download.operationId, offset, data)
                    offset += read
                    emitProgress(download.sessionId, download.operationId, "download", offset, declaredSize)
                }
                if (declaredSize != null && offset != declaredSize) {
                    throw IllegalArgumentException("APK download ended before its expected size")
                }
                // This last event reports a total equal to the bytes transferred, so emitProgress
                // does not throttle it.
                emitProgress(download.sessionId, download.operationId, "download", offset, offset)
            }
            checkNotCancelled(download)
            // After finishStage succeeds, stageStarted is cleared so that a later failure does not
            // try to abort the stage; the source is released instead.
            val descriptor = importStore.finishStage(download.operationId)
            download.stageStarted = false
            // This is the same lock cancelUrlInstall takes to set cancelled. A cancel is therefore
            // either seen by the check inside and stops the start, or lands after the installer
            // has the operation, where the cancel and cancelInstall handlers go on to call
            // apkInstaller.cancel.
            val status = synchronized(download) {
                checkNotCancelled(download)
                val lease = importStore.acquireClaimedApkLease(descriptor.sourceId, download.operationId)
                try {
                    apkInstaller.start(download.operationId, lease.descriptor, true)
                } catch (error: Exception) {
                    if (lease.newlyAcquired) importStore.releaseInstallLease(descriptor.sourceId, download.operationId)
                    throw error
                }
            }
            installTransferredPackage = true
            // The response goes out only while the requesting session is still active and the host
            // is alive; otherwise it is not sent to any page.
            if (sessions.isActive(download.sessionId) && !destroyed) {
                sendResponse(download.replyProxy, download.sessionId, requestId, status.toJson())
            }
        } catch (error: Exception) {
            // runCatching keeps a failed cleanup from hiding the original error.
            if (download.stageStarted) runCatching { importStore.abortStage(download.operationId) }
            if (!installTransferredPackage) download.sourceId?.let { sourceId -> runCatching { importStore.release(sourceId) } }
            if (sessions.isActive(download.sessionId) && !destroyed) {
                // An interrupted worker thread counts as a cancellation, just like the cancelled
                // flag.
                val cancelled = download.cancelled || Thread.currentThread().isInterrupted
                sendError(
                    download.replyProxy,
                    download.sessionId,
                    requestId,
                    LocalAdbSessionError(
                        if (cancelled) "cancelled" else "apk_download_failed",
                        if (cancelled) "APK installation was cancelled." else (error.message ?: "The APK download failed. Please try again.").take(2048),
                    ),
                )
            }
        } finally {
            // Cleanup runs on every exit, so the next installApkFromUrl is admitted as soon as
            // this download ends.
            download.connection?.disconnect()
            download.connection = null
            // Removing with the value drops only this download's entry.
            apkUrlInstalls.remove(download.operationId, download)
            progressPublishedAt.remove(download.operationId)
        }
    }

    /**
     * Follows redirects by hand, so each hop is resolved and checked before it is connected. The
     * loop runs at most MAX_APK_REDIRECTS + 1 times: with a limit of 5, passes 0 to 4 may follow a
     * redirect, and a 3xx on pass 5 fails. Every exit other than a 2xx disconnects the connection
     * and clears download.connection.
     */
    private fun openApkDownload(download: UrlInstall, initialUrl: String): HttpURLConnection {
        // A URL that does not resolve to a public address is refused before any connection is
        // made.
        var target = AngularApkInstallProtocol.resolvePublicDownloadTarget(initialUrl)
            ?: throw IllegalArgumentException("APK download URL did not resolve to a public address")
        repeat(MAX_APK_REDIRECTS + 1) { redirectsSeen ->
            checkNotCancelled(download)
            val connection = URL(target.url).openConnection() as HttpURLConnection
            // Stored on the download so that cancelUrlInstall can disconnect it from another
            // thread and unblock a pending read.
            download.connection = connection
            connection.connectTimeout = APK_CONNECT_TIMEOUT_MS
            connection.readTimeout = APK_READ_TIMEOUT_MS
            // Automatic redirects are off, so no hop can skip the public-address check.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream")
            // Asking for identity keeps the body in the form it was sent, so the bytes read can be
            // compared with the declared length.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "MelreDorVR/2.1.1")
            connection.connect()
            checkNotCancelled(download)
            // Resolve again after connecting so a DNS change mid-connection is rejected.
            val connectedTarget = AngularApkInstallProtocol.resolvePublicDownloadTarget(target.url)
            // The second lookup must succeed and must match the first according to
            // hasSameResolution.
            if (connectedTarget == null || !target.hasSameResolution(connectedTarget)) {
                connection.disconnect()
                download.connection = null
                throw IllegalArgumentException("APK download DNS destination changed during connection")
            }
            // A 2xx returns the open connection for reading. Any other code outside 3xx fails,
            // with the code in the message.
            val statusCode = connection.responseCode
            if (statusCode in 200..299) return connection
            if (statusCode !in 300..399) {
                connection.disconnect()
                download.connection = null
                throw IllegalArgumentException("APK download returned HTTP $statusCode")
            }
            if (redirectsSeen >= MAX_APK_REDIRECTS) {
                connection.disconnect()
                download.connection = null
                throw IllegalArgumentException("APK download used too many redirects")
            }
            // A 3xx response without a Location header ends the download.
            val nextUrl = connection.getHeaderField("Location")
                ?: throw IllegalArgumentException("APK download redirect had no destination")
            connection.disconnect()
            download.connection = null
            checkNotCancelled(download)
            // The next target is built from the current URL and the Location value, and a target
            // that is not public ends the download.
            target = AngularApkInstallProtocol.resolvePublicDownloadRedirect(target.url, nextUrl)
                ?: throw IllegalArgumentException("APK download redirected to an unsafe address")
        }
        throw IllegalArgumentException("APK download used too many redirects")
    }

    /**
     * Triggered by an explicit cancel, by destroy, or by an interrupted worker thread. It throws
     * CancellationException rather than IllegalArgumentException.
     */
    private fun checkNotCancelled(download: UrlInstall) {
        if (download.cancelled || destroyed || Thread.currentThread().isInterrupted) {
            throw CancellationException("APK installation was cancelled")
        }
    }

    /**
     * Returns false when no URL install has this id. Otherwise it marks the install cancelled
     * under the download's lock, disconnects any open connection so that a blocked read fails, and
     * aborts the stage if one was started. The worker then stops at its next check and cleans up
     * after itself.
     */
    private fun cancelUrlInstall(operationId: String): Boolean {
        val download = apkUrlInstalls[operationId] ?: return false
        synchronized(download) {
            download.cancelled = true
        }
        download.connection?.disconnect()
        if (download.stageStarted) runCatching { importStore.abortStage(operationId) }
        return true
    }

    private fun cancelUrlInstalls() {
        // Iterates over a copy of the keys, because the worker removes entries while this runs.
        apkUrlInstalls.keys.toList().forEach(::cancelUrlInstall)
    }

    /**
     * A failure to abort one stage is ignored so that every other stage is still tried, and then
     * the registry is emptied.
     */
    private fun abortApkStages() {
        apkStageOperations.toList().forEach { operationId ->
            runCatching { importStore.abortStage(operationId) }
        }
        apkStageOperations.clear()
    }

    /**
     * An accepted submission is recorded as owned, unless the session went inactive while the
     * request was handled; in that case the ticket is cancelled and no reply is sent. A rejected
     * submission runs onRejected, which pull and push use to drop their transfer state, and
     * replies with the manager's error.
     */
    private fun submit(
        replyProxy: JavaScriptReplyProxy,
        sessionId: String,
        requestId: String,
        publicOperationId: String? = null,
        onRejected: () -> Unit = {},
        submission: LocalAdbSubmission,
    ) {
        when (submission) {
            is LocalAdbSubmission.Accepted -> {
                if (!sessions.isActive(sessionId)) {
                    LocalAdbSessionManager.cancel(submission.ticket)
                    return
                }
                ownedOperations += submission.ticket
                publicOperationId?.let { publicId ->
                    ownedPublicOperations[publicId] = submission.ticket
                }
            }
            is LocalAdbSubmission.Rejected -> {
                onRejected()
                sendError(replyProxy, sessionId, requestId, submission.error)
            }
        }
    }

    /**
     * Completion callbacks move onto the WebView's thread with post before anything is touched. A
     * completion for an inactive session is dropped without changing ownership, and after destroy
     * ownership is updated but nothing is sent.
     */
    private fun deliverCompletion(
        ticket: LocalAdbOperationTicket,
        replyProxy: JavaScriptReplyProxy,
        sessionId: String,
        requestId: String,
        result: LocalAdbSessionResult,
        publicOperationId: String? = null,
    ) {
        angularView.post {
            if (!sessions.isActive(sessionId)) return@post
            ownedOperations.remove(ticket)
            publicOperationId?.let { ownedPublicOperations.remove(it, ticket) }
            if (destroyed) return@post
            when (result) {
                is LocalAdbSessionResult.Exec -> sendResponse(replyProxy, sessionId, requestId, result.result.toJson())
                is LocalAdbSessionResult.Push -> {
                    // A finished push frees its staged upload. The public id is used when present,
                    // otherwise the result's own id.
                    transfers.finishAnySession(publicOperationId ?: result.result.operationId)
                    progressPublishedAt.remove(result.result.operationId)
                    sendResponse(replyProxy, sessionId, requestId, result.result.toJson())
                }
                is LocalAdbSessionResult.Pull -> {
                    val transferId = publicOperationId ?: result.result.operationId
                    progressPublishedAt.remove(result.result.operationId)
                    // A true result from completePull produces the reply with size and chunk size,
                    // after which the page reads the file with pullChunk. A throw frees the
                    // transfer and answers transfer_staging_failed, and a false result sends
                    // nothing.
                    val staged = runCatching {
                        transfers.completePull(sessionId, transferId, result.result.bytesTransferred)
                    }
                    if (staged.isFailure) {
                        Log.e(TAG, "Could not finalize pulled file staging", staged.exceptionOrNull())
                        transfers.finishAnySession(transferId)
                        sendError(
                            replyProxy,
                            sessionId,
                            requestId,
                            LocalAdbSessionError("transfer_staging_failed", "The downloaded file could not be staged safely."),
                        )
                    } else if (staged.getOrNull() == true) {
                        sendResponse(
                            replyProxy,
                            sessionId,
                            requestId,
                            JSONObject()
                                .put("operationId", transferId)
                                .put("sizeBytes", result.result.bytesTransferred)
                                .put("chunkSize", DeviceHostTransferStore.BRIDGE_CHUNK_BYTES),
                        )
                    }
                }
                is LocalAdbSessionResult.Failure -> {
                    // Failure and Cancelled free the transfer and its progress entry only for
                    // operations that have a public id. A failure also sends a fresh session
                    // status to the page.
                    if (publicOperationId != null) {
                        transfers.finishAnySession(publicOperationId)
                        progressPublishedAt.remove(publicOperationId)
                    }
                    sendError(replyProxy, sessionId, requestId, result.error)
                    emitStatus(sessionId, LocalAdbSessionManager.status(angularView.context))
                }
                is LocalAdbSessionResult.Restore -> {
                    sendResponse(replyProxy, sessionId, requestId, result.status.toJson())
                    emitStatus(sessionId, result.status)
                }
                LocalAdbSessionResult.Cancelled -> {
                    if (publicOperationId != null) {
                        transfers.finishAnySession(publicOperationId)
                        progressPublishedAt.remove(publicOperationId)
                    }
                    sendError(replyProxy, sessionId, requestId, LocalAdbSessionError("cancelled", "The DeviceHost operation was cancelled."))
                }
            }
        }
    }

    /**
     * Describes the headset itself as one local device with a fixed id and serial. A blank
     * Build.MODEL falls back to a fixed name.
     */
    private fun deviceInfo(): JSONObject {
        val modelName = Build.MODEL.trim().ifEmpty { "Meta Quest" }
        return JSONObject()
            .put("id", "local-headset")
            .put("serial", "local-headset")
            .put("name", modelName)
            .put("model", modelName)
            .put("manufacturer", "Meta")
            .put("hostPackageName", angularView.context.packageName)
            .put("transport", "local")
            .put("state", "device")
    }

    /**
     * reason is left out of the JSON when it is null, rather than being sent as null.
     */
    private fun LocalAdbSessionStatus.toJson(): JSONObject = JSONObject()
        .put("ready", ready)
        .put("setupPermission", setupPermission)
        .put("wirelessDebugging", wirelessDebugging)
        .apply { if (reason != null) put("reason", reason) }

    /**
     * When lastAttemptAt is absent it is sent as JSON null, so the key is still present.
     */
    private fun BootStartupStatus.toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("state", state)
        .put("detail", detail)
        .put("lastAttemptAt", lastAttemptAt ?: JSONObject.NULL)
        .put("optimizerResumed", optimizerResumed)

    /**
     * Status events go to the latest proxy rather than the one that made the request, and only
     * while that session is active.
     */
    private fun emitStatus(sessionId: String, status: LocalAdbSessionStatus) {
        if (!sessions.isActive(sessionId)) return
        postMessage(
            latestReplyProxy,
            JSONObject()
                .put("type", "event")
                .put("sessionId", sessionId)
                .put("event", "status")
                .put("payload", status.toJson()),
        )
    }

    /**
     * Called by the installer with each status it reports. The source lease is released for the
     * phases the protocol names before any page check, so the release happens even when no page is
     * connected. The proxy and session are captured now, and the event is posted only if that
     * session is still active when the post runs.
     */
    private fun emitApkInstallStatus(status: AngularApkInstallStatus) {
        if (AngularApkInstallProtocol.shouldReleaseSourceLease(status.phase)) {
            importStore.releaseInstallLease(status.sourceId, status.operationId)
        }
        val replyProxy = latestReplyProxy ?: return
        val sessionId = latestSessionId ?: return
        angularView.post {
            if (destroyed || !sessions.isActive(sessionId)) return@post
            postMessage(
                replyProxy,
                JSONObject()
                    .put("type", "event")
                    .put("sessionId", sessionId)
                    .put("event", "installStatus")
                    .put("payload", status.toJson()),
            )
        }
    }

    /**
     * Uses the same capture-then-post pattern as install status. canInstallPackages is read on the
     * WebView's thread when the event is built.
     */
    private fun emitApkInstallPermission() {
        val replyProxy = latestReplyProxy ?: return
        val sessionId = latestSessionId ?: return
        angularView.post {
            if (destroyed || !sessions.isActive(sessionId)) return@post
            postMessage(
                replyProxy,
                JSONObject()
                    .put("type", "event")
                    .put("sessionId", sessionId)
                    .put("event", "installPermission")
                    .put("payload", JSONObject().put("canInstallPackages", apkInstaller.canInstallPackages())),
            )
        }
    }

    /**
     * Example of the throttle: after a publish at 1000 ms, a call at 1050 ms with 40 of 100 bytes
     * is skipped, a call at 1100 ms is posted, and a call with 100 of 100 bytes is posted at any
     * time. An unknown total counts as intermediate. The timestamp is recorded before posting, so
     * a post later dropped for an inactive session still counts toward the spacing.
     */
    private fun emitProgress(
        sessionId: String,
        operationId: String,
        phase: String,
        bytesTransferred: Long,
        bytesTotal: Long?,
    ) {
        if (!sessions.isActive(sessionId)) return
        val now = System.currentTimeMillis()
        val lastPublication = progressPublishedAt[operationId]
        // Throttle intermediate updates; the final one is always published.
        if (bytesTotal == null || bytesTransferred < bytesTotal) {
            if (lastPublication != null && now - lastPublication < PROGRESS_INTERVAL_MS) return
        }
        progressPublishedAt[operationId] = now
        angularView.post {
            if (!sessions.isActive(sessionId) || destroyed) return@post
            postMessage(
                latestReplyProxy,
                JSONObject()
                    .put("type", "event")
                    .put("sessionId", sessionId)
                    .put("event", "progress")
                    .put(
                        "payload",
                        JSONObject()
                            .put("operationId", operationId)
                            .put("phase", phase)
                            .put("bytesTransferred", bytesTransferred)
                            .put("bytesTotal", bytesTotal ?: JSONObject.NULL),
                    ),
            )
        }
    }

    /**
     * If the session has ended or the message cannot be delivered, the stream is cancelled, so the
     * streamer stops producing chunks that nobody will acknowledge.
     */
    private fun emitLogcatChunk(
        replyProxy: JavaScriptReplyProxy,
        sessionId: String,
        operationId: String,
        chunk: DeviceHostLogcatChunk,
    ) {
        angularView.post {
            if (!sessions.isActive(sessionId) || destroyed) {
                logcatStreamer.cancel(sessionId, operationId)
                return@post
            }
            val message = JSONObject()
                .put("type", "event")
                .put("sessionId", sessionId)
                .put("event", "logcatData")
                .put(
                    "payload",
                    JSONObject()
                        .put("operationId", operationId)
                        .put("sequence", chunk.sequence)
                        .put("data", chunk.encodedData),
                )
            if (!postMessage(replyProxy, message)) logcatStreamer.cancel(sessionId, operationId)
        }
    }

    /**
     * Both kinds of end report the last sequence. A failure sets reason to error and adds the
     * streamer's error code and message.
     */
    private fun emitLogcatEnd(
        replyProxy: JavaScriptReplyProxy,
        sessionId: String,
        operationId: String,
        end: DeviceHostLogcatEnd,
    ) {
        angularView.post {
            if (!sessions.isActive(sessionId) || destroyed) return@post
            val payload = JSONObject().put("operationId", operationId)
            when (end) {
                is DeviceHostLogcatEnd.Finished -> payload
                    .put("sequence", end.sequence)
                    .put("reason", end.reason)
                is DeviceHostLogcatEnd.Failed -> payload
                    .put("sequence", end.sequence)
                    .put("reason", "error")
                    .put("error", JSONObject().put("code", end.error.code).put("message", end.error.message))
            }
            postMessage(
                replyProxy,
                JSONObject()
                    .put("type", "event")
                    .put("sessionId", sessionId)
                    .put("event", "logcatEnd")
                    .put("payload", payload),
            )
        }
    }

    /**
     * result may be null, in which case it is sent as JSON null so the key is present.
     */
    private fun sendResponse(replyProxy: JavaScriptReplyProxy, sessionId: String, id: String, result: Any?) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("sessionId", sessionId)
                .put("id", id)
                .put("ok", true)
                .put("result", result ?: JSONObject.NULL),
        )
    }

    private fun sendError(replyProxy: JavaScriptReplyProxy, sessionId: String, id: String, error: LocalAdbSessionError) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("sessionId", sessionId)
                .put("id", id)
                .put("ok", false)
                .put(
                    "error",
                    JSONObject().put("code", error.code).put("message", error.message),
                ),
        )
    }

    /**
     * Used before id or sessionId are known. sessionId is left out when null, id becomes JSON
     * null, and the code is invalid_request.
     */
    private fun sendProtocolError(replyProxy: JavaScriptReplyProxy, sessionId: String?, id: String?, message: String) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .apply { sessionId?.let { put("sessionId", it) } }
                .put("id", id ?: JSONObject.NULL)
                .put("ok", false)
                .put("error", JSONObject().put("code", "invalid_request").put("message", message)),
        )
    }

    /**
     * Returns false without sending when there is no proxy or the host is destroyed. When sending
     * throws, the proxy is treated as dead and stops being the event target if it still is; the
     * caller learns of the failure through the false result.
     */
    private fun postMessage(replyProxy: JavaScriptReplyProxy?, message: JSONObject): Boolean {
        if (replyProxy == null || destroyed) return false
        return try {
            replyProxy.postMessage(message.toString())
            true
        } catch (e: Exception) {
            if (latestReplyProxy == replyProxy) latestReplyProxy = null
            Log.w(TAG, "Could not deliver DeviceHost message to Angular", e)
            false
        }
    }

    private fun LocalAdbExecResult.toJson(): JSONObject = JSONObject()
        .put("operationId", operationId)
        .put("stdout", stdout)
        .put("stderr", stderr)
        .put("exitCode", exitCode)

    private fun LocalAdbPushResult.toJson(): JSONObject = JSONObject()
        .put("operationId", operationId)
        .put("bytesTransferred", bytesTransferred)

    /**
     * Pull runs in three steps: pullStart stages a local file and submits the pull, whose
     * completion replies with size and chunk size; pullChunk reads from an offset until done;
     * pullFinish frees the transfer. Push also runs in three steps: pushStart opens a staging
     * file, pushChunk appends encoded data at offsets, and pushFinish seals the file and submits
     * the push, whose completion replies with the bytes transferred. Every step after start is
     * looked up by session and operation id in the transfer store.
     */
    private fun handleTransferMessage(
        replyProxy: JavaScriptReplyProxy,
        sessionId: String,
        requestId: String,
        params: JSONObject,
        method: String,
    ) {
        when (method) {
            "pullStart" -> {
                val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                // Defaults to 30 s, and any value must lie within 1 s to 300 s before a staging
                // file is created.
                val timeoutMs = optionalWholeLong(params, "timeoutMs") ?: 30_000L
                requireSupportedTimeout(timeoutMs)
                val descriptor = transfers.startPull(
                    sessionId,
                    operationId,
                    requireBoundedString(params, "remotePath", MAX_REMOTE_PATH_LENGTH),
                    timeoutMs,
                )
                submit(
                    replyProxy,
                    sessionId,
                    requestId,
                    operationId,
                    { transfers.finish(sessionId, operationId) },
                    LocalAdbSessionManager.pull(
                        angularView.context,
                        operationId,
                        descriptor.file,
                        descriptor.remotePath,
                        descriptor.timeoutMs,
                        { transferred, total -> emitProgress(sessionId, operationId, "pull", transferred, total) },
                    ) { ticket, result ->
                        deliverCompletion(ticket, replyProxy, sessionId, requestId, result, operationId)
                    },
                )
            }
            "pullChunk" -> {
                val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                val chunk = transfers.readPullChunk(sessionId, operationId, requireWholeLong(params, "offset"))
                sendResponse(
                    replyProxy,
                    sessionId,
                    requestId,
                    JSONObject()
                        .put("operationId", operationId)
                        .put("offset", chunk.offset)
                        .put("data", chunk.data)
                        .put("done", chunk.done),
                )
            }
            "pullFinish" -> {
                val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                // Finishing an unknown or already finished transfer is an error here, whereas
                // cancel just reports false.
                if (!transfers.finish(sessionId, operationId)) throw IllegalArgumentException("Unknown transfer operationId")
                sendResponse(replyProxy, sessionId, requestId, JSONObject().put("operationId", operationId).put("finished", true))
            }
            "pushStart" -> {
                val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                val timeoutMs = optionalWholeLong(params, "timeoutMs") ?: 30_000L
                requireSupportedTimeout(timeoutMs)
                // sizeBytes is optional and is passed through as null when absent.
                val totalBytes = optionalWholeLong(params, "sizeBytes")
                val mode = optionalWholeLong(params, "mode") ?: DEFAULT_FILE_MODE.toLong()
                // The error message gives the upper bound in octal; 511 is its decimal value.
                if (mode !in 0..511) throw IllegalArgumentException("mode must be between 0 and 0777")
                // mtimeMs defaults to now and is turned into whole seconds by integer division, so
                // 12_345 ms becomes 12 s.
                val mtimeMs = optionalWholeLong(params, "mtimeMs") ?: System.currentTimeMillis()
                if (mtimeMs < 0) throw IllegalArgumentException("mtimeMs must not be negative")
                transfers.startPush(
                    sessionId,
                    operationId,
                    requireBoundedString(params, "remotePath", MAX_REMOTE_PATH_LENGTH),
                    totalBytes,
                    mode.toInt(),
                    mtimeMs / 1_000L,
                    timeoutMs,
                )
                sendResponse(
                    replyProxy,
                    sessionId,
                    requestId,
                    JSONObject().put("operationId", operationId).put("chunkSize", DeviceHostTransferStore.BRIDGE_CHUNK_BYTES),
                )
            }
            "pushChunk" -> {
                val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                val bytesReceived = transfers.appendPushChunk(
                    sessionId,
                    operationId,
                    requireWholeLong(params, "offset"),
                    requireBoundedString(params, "data", MAX_ENCODED_CHUNK_LENGTH),
                )
                sendResponse(replyProxy, sessionId, requestId, JSONObject().put("operationId", operationId).put("bytesReceived", bytesReceived))
            }
            "pushFinish" -> {
                val operationId = requireBoundedString(params, "operationId", MAX_ID_LENGTH)
                // If sealing fails, the transfer is freed at once so its staging file does not
                // linger.
                val descriptor = try {
                    transfers.sealPush(sessionId, operationId)
                } catch (error: Exception) {
                    transfers.finish(sessionId, operationId)
                    throw error
                }
                submit(
                    replyProxy,
                    sessionId,
                    requestId,
                    operationId,
                    { transfers.finish(sessionId, operationId) },
                    LocalAdbSessionManager.push(
                        angularView.context,
                        operationId,
                        descriptor.file,
                        descriptor.remotePath,
                        descriptor.mode,
                        descriptor.mtimeSeconds,
                        descriptor.timeoutMs,
                        { transferred, total -> emitProgress(sessionId, operationId, "push", transferred, total) },
                    ) { ticket, result ->
                        deliverCompletion(ticket, replyProxy, sessionId, requestId, result, operationId)
                    },
                )
            }
        }
    }

    /**
     * A missing, non-string or blank id, or one longer than 128 characters, yields null. For
     * example, "  " and 42 are both refused.
     */
    private fun validId(request: JSONObject): String? {
        val id = request.opt("id") as? String ?: return null
        return id.takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
    }

    /**
     * Applies the same rules as validId to sessionId.
     */
    private fun validSessionId(request: JSONObject): String? {
        val id = request.opt("sessionId") as? String ?: return null
        return id.takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
    }

    /**
     * Cancels a snapshot of the tickets, then empties both ownership maps, the progress
     * timestamps, all transfers and all logcat streams, across every session.
     */
    private fun cancelOwnedOperations() {
        ownedOperations.toList().forEach { LocalAdbSessionManager.cancel(it) }
        ownedOperations.clear()
        ownedPublicOperations.clear()
        progressPublishedAt.clear()
        transfers.clear()
        logcatStreamer.cancelAll()
    }

    /**
     * A missing or JSON null params becomes an empty object, so handlers can read optional fields;
     * any other non-object value is refused.
     */
    private fun paramsObject(request: JSONObject): JSONObject {
        if (!request.has("params") || request.isNull("params")) return JSONObject()
        return request.opt("params") as? JSONObject
            ?: throw IllegalArgumentException("params must be an object")
    }

    /**
     * A non-string value such as a number is refused rather than converted, and so is a blank
     * string.
     */
    private fun requireBoundedString(request: JSONObject, name: String, maxLength: Int): String {
        val value = request.opt(name) as? String ?: throw IllegalArgumentException("$name must be a string")
        if (value.isBlank() || value.length > maxLength) {
            throw IllegalArgumentException("$name must be non-empty and at most $maxLength characters")
        }
        return value
    }

    /**
     * Absent or JSON null gives null. A present value must meet the same rules as a required one.
     */
    private fun optionalBoundedString(request: JSONObject, name: String, maxLength: Int): String? {
        if (!request.has(name) || request.isNull(name)) return null
        return requireBoundedString(request, name, maxLength)
    }

    /**
     * The id must meet both the bridge's length rule and the import policy.
     */
    private fun requireInstallOperationId(request: JSONObject): String =
        AngularImportPolicy.requireOperationId(requireBoundedString(request, "operationId", MAX_ID_LENGTH))

    private fun requireStringArray(request: JSONObject, name: String): List<String> {
        val array = request.opt(name) as? JSONArray ?: throw IllegalArgumentException("$name must be an array")
        return List(array.length()) { index ->
            array.opt(index) as? String ?: throw IllegalArgumentException("$name entries must be strings")
        }
    }

    /**
     * Any JSON number is read as a double first. 1500 and 1500.0 both give 1500; 2.5, NaN and
     * infinity are refused as not whole; a string such as "1500" is refused as not a number.
     */
    private fun optionalWholeLong(request: JSONObject, name: String): Long? {
        if (!request.has(name) || request.isNull(name)) return null
        val number = request.opt(name) as? Number ?: throw IllegalArgumentException("$name must be a number")
        val value = number.toDouble()
        if (!value.isFinite() || value % 1.0 != 0.0) throw IllegalArgumentException("$name must be a whole number")
        if (value < Long.MIN_VALUE.toDouble() || value > Long.MAX_VALUE.toDouble()) {
            throw IllegalArgumentException("$name is outside the supported range")
        }
        return value.toLong()
    }

    /**
     * A missing value and JSON null are both reported as not a number.
     */
    private fun requireWholeLong(request: JSONObject, name: String): Long =
        optionalWholeLong(request, name) ?: throw IllegalArgumentException("$name must be a number")

    /**
     * Both bounds are inclusive: 1_000 and 300_000 pass, while 999 and 300_001 fail.
     */
    private fun requireSupportedTimeout(timeoutMs: Long) {
        if (timeoutMs !in MIN_OPERATION_TIMEOUT_MS..MAX_OPERATION_TIMEOUT_MS) {
            throw IllegalArgumentException("timeoutMs must be between $MIN_OPERATION_TIMEOUT_MS and $MAX_OPERATION_TIMEOUT_MS")
        }
    }

    private fun isTrustedAngularOrigin(origin: Uri): Boolean =
        origin.scheme == "https" &&
            origin.host == APP_HOST &&
            effectivePort(origin) == 443

    /**
     * An explicit port wins. Without one, the scheme decides: https maps to 443 and anything else
     * to 80.
     */
    private fun effectivePort(uri: Uri): Int {
        val explicit = uri.port
        if (explicit >= 0) return explicit
        if (uri.scheme.equals("https", ignoreCase = true)) return 443
        return 80
    }

    /**
     * Holds state shared between the worker running a URL install and the thread that cancels it,
     * and the mutable fields are volatile so each side sees the other's writes. sessionId and
     * replyProxy belong to the original request, so the final reply goes to the page that asked.
     */
    private data class UrlInstall(
        val operationId: String,
        val sessionId: String,
        val replyProxy: JavaScriptReplyProxy,
        @Volatile var connection: HttpURLConnection? = null,
        @Volatile var stageStarted: Boolean = false,
        @Volatile var sourceId: String? = null,
        @Volatile var cancelled: Boolean = false,
    )
}
