/*
 * Runs an in-app update flow for a WebView page: the page sends JSON commands over a web message
 * listener bound to one origin, and this host checks an update API for a newer APK, downloads it
 * with DownloadManager, verifies it and hands it to an installer session. All state lives in
 * fields on the main thread and is mirrored into SharedPreferences, so a restarted process can
 * resume a download or reconcile an installer session. Network calls, hashing and session
 * preparation run on a single worker thread, whose results come back through the main handler. An
 * operationGeneration counter lets each result drop itself once a newer operation has started.
 * Every phase change goes through setStatus, which pushes a status event to the page, while each
 * command gets one response carrying its id.
 */
package quest.side.vr

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Owns the origin-restricted JavaScript bridge used by the Angular update
 * dialog.  The WebView never touches a URI, file path, install session, or
 * PackageInstaller directly.
 */
class AngularUpdateHost(
    private val context: Context,
    private val angularView: WebView,
) {
    /**
     * Holds the candidate, checksum, download id, last check time, API base URL, installer session
     * id and install error, so that the init block can rebuild state after a process restart.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * DownloadManager performs the transfer outside this process. Only its numeric job id is kept
     * here and in prefs.
     */
    private val downloads = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Only prepare, commit and abandon by session id are used on this wrapper. Session ids are
     * tracked here and in prefs.
     */
    private val packageInstaller = AngularPackageInstaller(context)
    /**
     * One thread, so checks, hash passes and installer preparation run one at a time in submission
     * order. destroy calls shutdownNow, which interrupts the running task, and prepare's
     * isCancelled reads that interrupt flag.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "MelreDor-update").apply { isDaemon = true }
    }
    /**
     * Every state change is applied on the main looper through this handler, either directly or
     * via postToMain. Download polls are scheduled on it too.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Allowed set handed to validateApiBaseUrl. The filter drops blank entries, so only non-blank
     * base URLs can ever be selected.
     */
    private val allowedApiBaseUrls = listOf(
        "https://api.updates.example",
        "",
        "",
    ).filter(String::isNotBlank)

    /**
     * Uses the stored base URL when validateApiBaseUrl accepts it against the allowed set. On a
     * null result it falls back to the default with trailing slashes trimmed, so a bad stored
     * value never reaches a request.
     */
    private var activeApiBaseUrl =
        AngularUpdateProtocol.validateApiBaseUrl(
            prefs.getString(PREF_API_BASE_URL, null)
                ?: "https://api.updates.example",
            allowedApiBaseUrls,
        ) ?: "https://api.updates.example".trimEnd('/')

    // The update offered by the active API, if any.
    private var pending = readPendingUpdate()
    /**
     * NO_DOWNLOAD (-1) means no DownloadManager job is being tracked.
     */
    private var downloadId = prefs.getLong(PREF_DOWNLOAD_ID, NO_DOWNLOAD)
    /**
     * Installer session id left from an earlier run, if any. refreshInstallState reloads it from
     * prefs on each call.
     */
    private var installSessionId = prefs.getInt(PREF_INSTALL_SESSION_ID, AngularUpdateInstallProtocol.NO_INSTALL_SESSION)
    /**
     * Starting value only. restoreDownloadState in init replaces it, either by direct assignment
     * or through refreshInstallState and pollDownload.
     */
    private var status = UpdateStatus(
        phase = "idle",
        pending = pending,
    )

    /**
     * Lets destroy remove the listener only when installBridge actually added it.
     */
    private var bridgeInstalled = false
    private var receiverRegistered = false
    /**
     * Volatile because the worker thread reads it in the prepare callbacks, while destroy writes
     * it on the main thread.
     */
    @Volatile
    private var destroyed = false
    private var polling = false
    /**
     * Bumped by a check, download, cancel, install and API switch. Async work captures the value
     * when it starts and drops its result if the value has since moved. Example: a check captures
     * 3, the user cancels, the counter becomes 4, and the finished check posts nothing.
     */
    private var operationGeneration = 0L
    /**
     * Stops pollDownload from starting a second hash pass when it sees STATUS_SUCCESSFUL again,
     * from both the broadcast and a poll, while a verification or prepare is already running.
     */
    private var verificationInProgress = false
    /**
     * Status events go to whichever page context last sent an accepted message. postMessage clears
     * this when delivery through it throws.
     */
    private var latestReplyProxy: JavaScriptReplyProxy? = null

    // Installer session currently being created on the worker, or -1.
    @Volatile
    private var preparingInstallSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION

    /**
     * A single Runnable instance, so removeCallbacks(downloadPoll) cancels exactly the pending
     * poll and schedulePoll can replace it.
     */
    private val downloadPoll = Runnable { pollDownload() }

    /**
     * Turns a completion broadcast into an immediate poll, instead of waiting for the next 500 ms
     * tick.
     */
    private val downloadReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                receiverContext: Context,
                intent: Intent?,
            ) {
                if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    return
                }
                // Only the tracked job counts. A missing extra defaults to -1, which can equal an
                // untracked downloadId, but pollDownload returns at once when downloadId is
                // NO_DOWNLOAD.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, NO_DOWNLOAD) == downloadId) {
                    pollDownload()
                }
            }
        }

    /**
     * Any RESULT_ACTION broadcast makes refreshInstallState reread the persisted install error and
     * session id and map them to a phase.
     */
    private val installResultReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                receiverContext: Context,
                intent: Intent?,
            ) {
                if (intent?.action == AngularUpdateInstallProtocol.RESULT_ACTION) {
                    refreshInstallState()
                }
            }
        }

    /**
     * Receivers are registered first, then persisted state is reconciled. A stale update is
     * purged, an installer session is resolved, or a tracked download is polled.
     */
    init {
        registerDownloadReceiver()
        registerInstallResultReceiver()
        restoreDownloadState()
    }

    /**
     * Returns false, and leaves bridgeInstalled false, when WebView lacks WEB_MESSAGE_LISTENER.
     * The listener is limited to APP_ORIGIN, and each message is checked again for main frame and
     * origin before it is handled.
     */
    fun installBridge(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted update bridge")
            return false
        }

        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!isMainFrame ||
                !isTrustedAngularOrigin(
                    sourceOrigin.scheme,
                    sourceOrigin.host,
                    sourceOrigin.port,
                )
            ) {
                Log.w(
                    TAG,
                    "Rejected update message from $sourceOrigin (mainFrame=$isMainFrame)",
                )
                return@addWebMessageListener
            }
            // Remembered so that later setStatus events, not only the direct response, reach this
            // page.
            latestReplyProxy = replyProxy
            handleMessage(message, replyProxy)
        }
        bridgeInstalled = true
        return true
    }

    /**
     * Install state is checked first, because a pending install error or a live session decides
     * the phase by itself. Otherwise, returning from the permission screen with the permission
     * granted moves back to ready. A leftover installing phase with no tracked session also falls
     * back to ready.
     */
    fun onResume() {
        if (refreshInstallState()) {
            return
        }
        when (status.phase) {
            "permission_required" ->
                if (canInstallPackages()) {
                    setStatus(UpdateStatus("ready", pending))
                }

            "installing" ->
                setStatus(UpdateStatus("ready", pending))
        }
        // Refreshes progress at once for a tracked download, since the job may have moved on while
        // the activity was paused.
        if (downloadId != NO_DOWNLOAD) {
            pollDownload()
        }
    }

    /**
     * Idempotent. Setting destroyed first turns queued postToMain actions, setStatus and
     * postMessage into no-ops. Removing every handler message stops polls, and shutdownNow
     * interrupts the worker.
     */
    fun destroy() {
        if (destroyed) {
            return
        }
        destroyed = true
        polling = false
        mainHandler.removeCallbacksAndMessages(null)
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(downloadReceiver) }
        }
        // Wrapped in runCatching because no flag records whether this receiver was registered.
        runCatching { context.unregisterReceiver(installResultReceiver) }
        receiverRegistered = false
        if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        latestReplyProxy = null
        worker.shutdownNow()
    }

    /**
     * Checks, in order, size, JSON parsing, id, and then the exact key set for the method. Any
     * exception thrown by a method becomes an error response that carries the request id. Success
     * responses return the status as it stands right after the action; later changes arrive as
     * events.
     */
    private fun handleMessage(
        message: WebMessageCompat,
        replyProxy: JavaScriptReplyProxy,
    ) {
        val data = message.data
        // Caps raw messages at MAX_MESSAGE_LENGTH (8 * 1024 characters) before any parsing. A null
        // payload gets the same error.
        if (data == null || data.length > MAX_MESSAGE_LENGTH) {
            sendError(replyProxy, null, "Invalid update request")
            return
        }

        val command =
            try {
                JSONObject(data)
            } catch (_: Exception) {
                sendError(replyProxy, null, "Invalid update request")
                return
            }
        // optString yields an empty string for a missing id, which isNotBlank rejects. Ids longer
        // than 128 characters are rejected too, and such errors go out with a null id because no
        // usable id exists.
        val id =
            command.optString("id")
                .takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
        if (id == null) {
            sendError(replyProxy, null, "Update request requires an id")
            return
        }

        try {
            when (command.optString("method")) {
                "check" -> {
                    // The top level must be exactly id, method and params. Any extra key fails the
                    // require, and its message becomes the error response.
                    require(command.keys().asSequence().toSet() == setOf("id", "method", "params")) {
                        "Invalid check request"
                    }
                    val params = command.optJSONObject("params")
                        ?: throw IllegalArgumentException("check requires params")
                    // Types are checked as well as names. For example, "force": "true" fails
                    // because opt returns a String, not a Boolean.
                    require(
                        params.keys().asSequence().toSet() == setOf("force", "apiBaseUrl") &&
                            params.opt("force") is Boolean &&
                            params.opt("apiBaseUrl") is String,
                    ) { "check requires force and apiBaseUrl parameters" }
                    // Selecting first means a switch to a different API resets state before the
                    // check starts against it.
                    val apiBaseUrl = selectApiBaseUrl(params.getString("apiBaseUrl"))
                    startCheck(params.getBoolean("force"), apiBaseUrl)
                    // The response usually shows "checking" while the worker runs, and the result
                    // comes later as a status event.
                    sendResponse(replyProxy, id, status)
                }

                "getStatus" -> {
                    // getStatus can also switch the active API, which resets state. The returned
                    // URL itself is not needed here.
                    selectApiBaseUrl(requireApiBaseUrl(command, setOf("apiBaseUrl")))
                    sendResponse(replyProxy, id, status)
                }

                "download" -> {
                    requireNoParams(command)
                    startDownload()
                    sendResponse(replyProxy, id, status)
                }

                "cancel" -> {
                    requireNoParams(command)
                    cancelDownload()
                    sendResponse(replyProxy, id, status)
                }

                "install" -> {
                    requireNoParams(command)
                    startInstall()
                    sendResponse(replyProxy, id, status)
                }

                else -> throw IllegalArgumentException("Unknown update method")
            }
        } catch (error: Exception) {
            Log.w(TAG, "Update command failed", error)
            // require and check messages are passed through to the page. The generic text is used
            // only when an exception has no message.
            sendError(replyProxy, id, error.message ?: "Update request failed")
        }
    }

    /**
     * Exactly id and method. Even an empty params object is rejected.
     */
    private fun requireNoParams(command: JSONObject) {
        require(command.keys().asSequence().toSet() == setOf("id", "method")) {
            "Method does not accept parameters"
        }
    }

    /**
     * keys is the exact params key set the caller accepts, and apiBaseUrl must be among them as a
     * string.
     */
    private fun requireApiBaseUrl(
        command: JSONObject,
        keys: Set<String>,
    ): String {
        require(command.keys().asSequence().toSet() == setOf("id", "method", "params")) {
            "Invalid update request"
        }
        val params = command.optJSONObject("params")
            ?: throw IllegalArgumentException("Update request requires params")
        require(params.keys().asSequence().toSet() == keys && params.opt("apiBaseUrl") is String) {
            "Update request requires apiBaseUrl"
        }
        return params.getString("apiBaseUrl")
    }

    /**
     * Re-selecting the active URL only fills in prefs if they differ. A different URL cancels
     * everything tied to the old one, and bumping the generation first makes in-flight worker
     * results drop themselves.
     */
    private fun selectApiBaseUrl(raw: String): String {
        val selected =
            AngularUpdateProtocol.validateApiBaseUrl(raw, allowedApiBaseUrls)
                ?: throw IllegalArgumentException("Unsupported MelreDor update API")

        if (selected == activeApiBaseUrl) {
            if (prefs.getString(PREF_API_BASE_URL, null) != selected) {
                prefs.edit().putString(PREF_API_BASE_URL, selected).apply()
            }
            return selected
        }

        // Switching APIs discards the current candidate and download.
        operationGeneration += 1L
        verificationInProgress = false
        polling = false
        mainHandler.removeCallbacks(downloadPoll)
        if (downloadId != NO_DOWNLOAD) {
            // Removes the old job. The candidate file is also deleted explicitly just below.
            downloads.remove(downloadId)
        }
        deleteDownloadFile(pending)
        pending = null
        downloadId = NO_DOWNLOAD
        activeApiBaseUrl = selected
        // Also clears the last check time, so the first check against the new API is not throttled
        // by the old API's timestamp.
        prefs.edit()
            .remove(PREF_CANDIDATE)
            .remove(PREF_CHECKSUM)
            .remove(PREF_DOWNLOAD_ID)
            .remove(PREF_LAST_CHECK)
            .putString(PREF_API_BASE_URL, selected)
            .apply()
        setStatus(UpdateStatus(phase = "idle"))
        return selected
    }

    /**
     * Ignored while any busy or post-download phase is active, so only idle, available, up_to_date
     * and error start a check. The timestamp is written only after a successful check. Example:
     * without force, a check 3 hours after the last one returns the cached available or up_to_date
     * result with no network call.
     */
    private fun startCheck(
        force: Boolean,
        apiBaseUrl: String,
    ) {
        when (status.phase) {
            "checking", "downloading", "verifying", "ready", "permission_required", "installing" ->
                return
        }

        val lastCheck = prefs.getLong(PREF_LAST_CHECK, 0L)
        if (!force && lastCheck > 0L && System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) {
            setStatus(
                UpdateStatus(if (pending == null) "up_to_date" else "available", pending),
            )
            return
        }

        // Captured so the worker's result can tell whether a newer operation has taken over.
        val generation = ++operationGeneration
        setStatus(UpdateStatus("checking", pending))
        worker.execute {
            try {
                val mapper = ObjectMapper()
                // POST body names this app's package, and the response is capped at
                // MAX_UPDATE_RESPONSE_BYTES.
                val body =
                    postJson(
                        "$apiBaseUrl${AngularUpdateProtocol.GET_MELREDOR_APK_PATH}",
                        JSONObject().put("package_name", "quest.side.vr").toString(),
                        AngularUpdateProtocol.MAX_UPDATE_RESPONSE_BYTES,
                    )
                // A null result means no newer build was offered, which ends in up_to_date.
                val metadata =
                    AngularUpdateProtocol.findUpdate(
                        payload = mapper.readTree(body),
                        applicationId = "quest.side.vr",
                        currentVersionCode = BuildConfig.VERSION_CODE,
                    )
                // The size comes from a HEAD request. A null from withSize throws, so the check
                // ends in error rather than offering a candidate of unknown size.
                val update =
                    metadata?.let { candidate ->
                        AngularUpdateProtocol.withSize(
                            candidate = candidate,
                            sizeBytes = fetchContentLength(candidate.apkUrl),
                        )?.let { checkedCandidate ->
                            PendingUpdate(checkedCandidate)
                        }
                            ?: throw IllegalStateException("The MelreDor APK has an invalid download size")
                    }
                // Applied only if still current. The previous job and file are dropped because the
                // candidate is replaced, even when a null result clears it.
                postToMain {
                    if (generation != operationGeneration) {
                        return@postToMain
                    }
                    if (downloadId != NO_DOWNLOAD) {
                        downloads.remove(downloadId)
                    }
                    deleteDownloadFile(pending)
                    downloadId = NO_DOWNLOAD
                    pending = update
                    persistPendingUpdate(update)
                    prefs.edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply()
                    setStatus(UpdateStatus(if (update == null) "up_to_date" else "available", update))
                }
            } catch (error: Exception) {
                Log.w(TAG, "MelreDor update check failed", error)
                postToMain {
                    if (generation != operationGeneration) {
                        return@postToMain
                    }
                    setStatus(
                        UpdateStatus(
                            "error",
                            pending,
                            error = "Could not check for updates. Check your connection and try again.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Requires a pending candidate that is newer than the running build. Bumping the generation
     * invalidates any verification still in flight. The old job and file are removed so the new
     * download writes a fresh file under the same name that downloadFile resolves.
     */
    private fun startDownload() {
        val update =
            checkNotNull(pending) { "No Android update is available" }
        require(update.candidate.versionCode > BuildConfig.VERSION_CODE) { "The available update is not newer" }

        operationGeneration += 1
        verificationInProgress = false
        if (downloadId != NO_DOWNLOAD) {
            downloads.remove(downloadId)
        }
        deleteDownloadFile(update)

        val request =
            DownloadManager.Request(Uri.parse(update.candidate.apkUrl))
                .setTitle("MelreDor ${update.candidate.versionName}")
                .setDescription("Downloading MelreDor update")
                .setMimeType(APK_MIME_TYPE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    "updates/${update.candidate.apkName}",
                )
        // commit, not apply, so the job id is on disk before polling starts and survives a process
        // death.
        downloadId = downloads.enqueue(request)
        prefs.edit().putLong(PREF_DOWNLOAD_ID, downloadId).commit()
        setStatus(UpdateStatus("downloading", update, totalBytes = update.candidate.sizeBytes))
        schedulePoll()
    }

    /**
     * Also reached from pollDownload when no candidate remains. It ends in available or up_to_date
     * depending on whether a candidate is still held.
     */
    private fun cancelDownload() {
        operationGeneration += 1
        verificationInProgress = false
        if (downloadId != NO_DOWNLOAD) {
            downloads.remove(downloadId)
        }
        downloadId = NO_DOWNLOAD
        prefs.edit().remove(PREF_DOWNLOAD_ID).apply()
        deleteDownloadFile(pending)
        polling = false
        mainHandler.removeCallbacks(downloadPoll)
        setStatus(UpdateStatus(if (pending == null) "up_to_date" else "available", pending))
    }

    /**
     * Allowed only from ready or permission_required. Without the unknown-sources permission it
     * opens the settings screen for this package. A false return or the error callback from the
     * launch leads to error; otherwise the phase becomes permission_required, and onResume later
     * moves back to ready once the permission is granted.
     */
    private fun startInstall() {
        val update =
            checkNotNull(pending) { "No verified Android update is available" }
        require(status.phase == "ready" || status.phase == "permission_required") {
            "The Android update has not finished downloading"
        }

        if (!canInstallPackages()) {
            val intent =
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:quest.side.vr"),
                )
            val opened =
                AngularSystemUiRouter.launch(context, intent) { error ->
                    Log.w(
                        TAG,
                        "Could not open MelreDor's update install permission screen",
                        error,
                    )
                    postToMain {
                        if (!destroyed) {
                            setStatus(
                                UpdateStatus(
                                    phase = "error",
                                    pending = update,
                                    error = "Android could not open MelreDor's install permission. Please try again.",
                                ),
                            )
                        }
                    }
                }
            if (!opened) {
                setStatus(
                    UpdateStatus(
                        phase = "error",
                        pending = update,
                        error = "Android could not open MelreDor's install permission. Please try again.",
                    ),
                )
                return
            }
            setStatus(UpdateStatus("permission_required", update))
            return
        }

        // Clear a finished installer session record before starting a new one.
        retireInstallCallbackTombstone()
        // Throws "already in progress" if a tracked session still exists, which fails the command
        // before anything else changes.
        val generation = ++operationGeneration
        verificationInProgress = true
        // Length of the file on disk, shown as progress while the file is verified again.
        val downloadedBytes = downloadFile(update).length().coerceAtLeast(0L)
        setStatus(
            UpdateStatus(
                "verifying",
                update,
                bytesDownloaded = downloadedBytes,
                totalBytes = update.candidate.sizeBytes,
            ),
        )

        // The file is hashed and checked again on the worker, and the stored digest must still
        // match, so a file changed after ready is refused. preparedSessionId remembers a created
        // session so the catch block can clean up its record.
        worker.execute {
            var preparedSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
            try {
                val digest = verifyDownloadedApk(update)
                if (!destroyed && generation == operationGeneration) {
                    val verifiedUpdate = update.copy(sha256 = digest)
                    // onSessionCreated writes the id synchronously before preparation goes on, so
                    // a crash leaves a record that refreshInstallState can resolve. Setting
                    // preparingInstallSessionId makes refreshInstallState on the main thread
                    // answer PREPARING instead of abandoning the session.
                    val sessionId =
                        packageInstaller.prepare(
                            apk = downloadFile(verifiedUpdate),
                            expectedPackageName = "quest.side.vr",
                            isCancelled = {
                                destroyed ||
                                    generation != operationGeneration ||
                                    Thread.currentThread().isInterrupted
                            },
                            onSessionCreated = { createdSessionId ->
                                if (destroyed || generation != operationGeneration) {
                                    throw IllegalStateException("Update installation was interrupted")
                                }
                                preparedSessionId = createdSessionId
                                preparingInstallSessionId = createdSessionId
                                val recorded =
                                    prefs.edit()
                                        .putInt(PREF_INSTALL_SESSION_ID, createdSessionId)
                                        .remove(PREF_INSTALL_ERROR)
                                        .commit()
                                check(recorded) { "Could not persist the prepared Android installer session" }
                            },
                        )
                    // Plain mainHandler.post rather than postToMain, so the superseded branch
                    // still runs after destroy and abandons the session instead of leaving it
                    // open.
                    mainHandler.post {
                        if (destroyed || generation != operationGeneration) {
                            // The operation was superseded; drop the prepared session.
                            packageInstaller.abandon(sessionId)
                            runCatching { clearInstallTrackingIfMatches(sessionId) }
                        } else {
                            verificationInProgress = false
                            pending = verifiedUpdate
                            persistPendingUpdate(verifiedUpdate)
                            commitInstallerSession(verifiedUpdate, sessionId)
                            return@post
                        }
                        // Reached only in the abandon branch, because the commit branch returns
                        // and commitInstallerSession clears the marker itself.
                        preparingInstallSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
                    }
                }
            } catch (error: Exception) {
                // postToMain skips this after destroy. Otherwise the persisted record is cleared
                // only if it still names the session this attempt created.
                Log.w(TAG, "Could not verify or prepare the downloaded update", error)
                postToMain {
                    runCatching { clearInstallTrackingIfMatches(preparedSessionId) }
                    // Leaves the marker alone if a newer prepare has already replaced it.
                    if (preparingInstallSessionId == preparedSessionId) {
                        preparingInstallSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
                    }
                    if (generation != operationGeneration) {
                        return@postToMain
                    }
                    verificationInProgress = false
                    setStatus(
                        UpdateStatus(
                            "error",
                            update,
                            error =
                                "The downloaded update could not be prepared. Download it again.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Persists the session id synchronously, shows installing, then commits with the callback
     * receiver. Any exception abandons the session, clears the record and shows an error. The
     * finally block clears the preparing marker either way, so later refreshes judge the session
     * only by its platform state.
     */
    private fun commitInstallerSession(
        update: PendingUpdate,
        sessionId: Int,
    ) {
        val file = downloadFile(update)
        try {
            val recorded =
                prefs.edit()
                    .putInt(PREF_INSTALL_SESSION_ID, sessionId)
                    .remove(PREF_INSTALL_ERROR)
                    .commit()
            check(recorded) { "Could not persist the Android installer session" }
            installSessionId = sessionId
            val downloadedBytes = file.length().coerceAtLeast(0L)
            // totalBytes falls back to the file length when the candidate has no size.
            setStatus(
                UpdateStatus(
                    "installing",
                    update,
                    bytesDownloaded = downloadedBytes,
                    totalBytes = update.candidate.sizeBytes ?: downloadedBytes,
                ),
            )
            packageInstaller.commit(
                sessionId = sessionId,
                receiverClass = AngularUpdateInstallReceiver::class.java,
                callbackAction = AngularUpdateInstallProtocol.CALLBACK_ACTION,
            )
        } catch (error: Exception) {
            packageInstaller.abandon(sessionId)
            installSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
            prefs.edit().remove(PREF_INSTALL_SESSION_ID).commit()
            Log.w(TAG, "Could not commit the Android installer session", error)
            setStatus(
                UpdateStatus(
                    phase = "error",
                    pending = update,
                    bytesDownloaded = file.length().coerceAtLeast(0L),
                    error = "Android could not open the update installer. Please try again.",
                ),
            )
        } finally {
            preparingInstallSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
        }
    }

    /**
     * Returns true when install state has decided the phase, so callers stop there. A persisted
     * install error is consumed once and shown with the file's length, or 0 with no candidate.
     * Otherwise the tracked session's existence, sealed flag and whether this process is preparing
     * it choose the disposition.
     */
    private fun refreshInstallState(): Boolean {
        prefs.getString(PREF_INSTALL_ERROR, null)?.let { reason ->
            prefs.edit().remove(PREF_INSTALL_ERROR).apply()
            installSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
            setStatus(
                UpdateStatus(
                    phase = "error",
                    pending = pending,
                    bytesDownloaded = pending?.let { downloadFile(it)?.length()?.coerceAtLeast(0L) } ?: 0L,
                    error = reason,
                ),
            )
            return true
        }

        installSessionId = prefs.getInt(PREF_INSTALL_SESSION_ID, AngularUpdateInstallProtocol.NO_INSTALL_SESSION)
        if (installSessionId == AngularUpdateInstallProtocol.NO_INSTALL_SESSION) {
            return false
        }

        val update = pending
        // getSessionInfo returns null once the platform no longer has the session.
        val session = context.packageManager.packageInstaller.getSessionInfo(installSessionId)
        when (
            AngularUpdateInstallProtocol.restoreDisposition(
                sessionId = installSessionId,
                sessionExists = session != null,
                sessionSealed = session?.isSealed == true,
                preparingInThisProcess = installSessionId == preparingInstallSessionId,
            )
        ) {
            // An unsealed leftover is abandoned and forgotten, leaving ready when a candidate is
            // held, otherwise idle.
            AngularUpdateInstallProtocol.RestoreDisposition.ABANDON_UNCOMMITTED -> {
                packageInstaller.abandon(installSessionId)
                clearInstallTracking()
                setStatus(UpdateStatus(if (update == null) "idle" else "ready", update))
                return true
            }

            // Shows progress from the file on disk, with the total falling back to that length
            // when the candidate has no size.
            AngularUpdateInstallProtocol.RestoreDisposition.INSTALLING -> {
                val downloadedBytes = update?.let { downloadFile(it)?.length()?.coerceAtLeast(0L) } ?: 0L
                setStatus(
                    UpdateStatus(
                        "installing",
                        update,
                        bytesDownloaded = downloadedBytes,
                        totalBytes = update?.candidate?.sizeBytes ?: downloadedBytes,
                    ),
                )
                return true
            }

            AngularUpdateInstallProtocol.RestoreDisposition.AWAITING_CALLBACK -> {
                // Leave the tracked session record for its install callback to resolve.
                installSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
                // Offering ready lets the user retry. startInstall's retire step refuses while the
                // platform still has that session.
                setStatus(UpdateStatus(if (update == null) "idle" else "ready", update))
                return true
            }

            // The worker in this process is still creating the session and reports it itself.
            AngularUpdateInstallProtocol.RestoreDisposition.PREPARING -> return true

            // No install decision here, so the caller goes on to phase and download handling.
            AngularUpdateInstallProtocol.RestoreDisposition.NONE -> return false
        }
    }

    /**
     * A tracked id whose session the platform no longer has is only a leftover record and is
     * cleared. A live session makes check throw.
     */
    private fun retireInstallCallbackTombstone() {
        val trackedSessionId = prefs.getInt(PREF_INSTALL_SESSION_ID, AngularUpdateInstallProtocol.NO_INSTALL_SESSION)
        if (trackedSessionId != AngularUpdateInstallProtocol.NO_INSTALL_SESSION) {
            check(
                context.packageManager
                    .packageInstaller
                    .getSessionInfo(trackedSessionId) == null,
            ) {
                "An Android update installation is already in progress"
            }
            clearInstallTracking()
        }
    }

    /**
     * Synchronous commit, and it throws if the write fails. Callers that must not abort wrap it in
     * runCatching.
     */
    private fun clearInstallTracking() {
        val cleared =
            prefs.edit()
                .remove(PREF_INSTALL_SESSION_ID)
                .remove(PREF_INSTALL_ERROR)
                .commit()
        check(cleared) { "Could not clear the Android installer session" }
        installSessionId = AngularUpdateInstallProtocol.NO_INSTALL_SESSION
    }

    /**
     * Clears only when the persisted id equals the given one, so cleanup for an old session cannot
     * erase a newer record. Example: a worker created 12 while prefs now hold 15, so a call with
     * 12 does nothing. NO_INSTALL_SESSION never clears anything.
     */
    internal fun clearInstallTrackingIfMatches(trackedSessionId: Int) {
        if (
            trackedSessionId != AngularUpdateInstallProtocol.NO_INSTALL_SESSION &&
            prefs.getInt(PREF_INSTALL_SESSION_ID, AngularUpdateInstallProtocol.NO_INSTALL_SESSION) == trackedSessionId
        ) {
            clearInstallTracking()
        }
    }

    /**
     * A candidate whose version code is not above the running build is purged with its job, file
     * and any tracked session. Example: pending 42 with installed 42. Status is assigned directly
     * here, so no event is sent during init.
     */
    private fun restoreDownloadState() {
        if (pending?.candidate?.versionCode?.let { it <= BuildConfig.VERSION_CODE } == true) {
            // A pending update that is not newer than this app is stale.
            if (downloadId != NO_DOWNLOAD) {
                downloads.remove(downloadId)
            }
            val trackedSessionId = prefs.getInt(PREF_INSTALL_SESSION_ID, AngularUpdateInstallProtocol.NO_INSTALL_SESSION)
            if (trackedSessionId != AngularUpdateInstallProtocol.NO_INSTALL_SESSION) {
                packageInstaller.abandon(trackedSessionId)
                clearInstallTracking()
            }
            deleteDownloadFile(pending)
            pending = null
            downloadId = NO_DOWNLOAD
            persistPendingUpdate(null)
            status = UpdateStatus("up_to_date")
            return
        }
        // Installer state takes precedence, then the download state.
        if (refreshInstallState()) {
            return
        }
        if (downloadId == NO_DOWNLOAD) {
            status = UpdateStatus(if (pending == null) "idle" else "available", pending)
            return
        }
        // The status is still idle here, so none of pollDownload's phase guards block this first
        // poll.
        pollDownload()
    }

    /**
     * Removing before posting keeps at most one poll queued. Nothing is scheduled after destroy.
     */
    private fun schedulePoll() {
        if (destroyed) {
            return
        }
        polling = true
        mainHandler.removeCallbacks(downloadPoll)
        mainHandler.postDelayed(downloadPoll, POLL_INTERVAL_MS)
    }

    /**
     * Skipped once verification or a later phase has started, so a job that stays successful
     * cannot restart verification after ready. With no candidate the download is cancelled. A job
     * missing from DownloadManager drops back to available.
     */
    private fun pollDownload() {
        if (
            destroyed ||
            downloadId == NO_DOWNLOAD ||
            status.phase == "verifying" ||
            status.phase == "ready" ||
            status.phase == "permission_required" ||
            status.phase == "installing"
        ) {
            return
        }

        val update = pending
        if (update == null) {
            cancelDownload()
            return
        }

        downloads.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) {
                downloadId = NO_DOWNLOAD
                prefs.edit().remove(PREF_DOWNLOAD_ID).apply()
                setStatus(UpdateStatus("available", update))
                return
            }

            val state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded =
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    .coerceAtLeast(0L)
            val reportedTotal =
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // DownloadManager reports no positive total until the size is known, so the
            // candidate's size stands in until then.
            val total =
                reportedTotal.takeIf { it > 0L } ?: update.candidate.sizeBytes
            // Both the bytes received and the total are held to MAX_APK_BYTES. The job is removed
            // as soon as either exceeds it.
            if (downloaded > AngularUpdateProtocol.MAX_APK_BYTES ||
                (total != null && total > AngularUpdateProtocol.MAX_APK_BYTES)
            ) {
                downloads.remove(downloadId)
                downloadId = NO_DOWNLOAD
                prefs.edit().remove(PREF_DOWNLOAD_ID).apply()
                setStatus(UpdateStatus("error", update, error = "The update download was larger than allowed."))
                return
            }

            // Waiting, running and paused jobs keep polling. setStatus drops equal statuses, so
            // unchanged progress sends no event.
            when (state) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED,
                ->
                    setStatus(UpdateStatus("downloading", update, downloaded, total))
                    .also { schedulePoll() }

                // Reads the generation without bumping it, so a cancel or new download during
                // hashing makes this result drop itself.
                DownloadManager.STATUS_SUCCESSFUL -> {
                    polling = false
                    if (verificationInProgress) {
                        return
                    }
                    verificationInProgress = true
                    val generation = operationGeneration
                    setStatus(UpdateStatus("verifying", update, downloaded, total))
                    // Success stores the digest with the candidate and persists it, including the
                    // still-tracked download id, then reports ready with the actual file length.
                    // Failure removes the job and file and reports error.
                    worker.execute {
                        try {
                            val digest = verifyDownloadedApk(update)
                            postToMain {
                                if (generation != operationGeneration) {
                                    return@postToMain
                                }
                                verificationInProgress = false
                                val verifiedUpdate = update.copy(sha256 = digest)
                                pending = verifiedUpdate
                                persistPendingUpdate(verifiedUpdate)
                                val file = downloadFile(verifiedUpdate)
                                val verifiedBytes = file.length().coerceAtLeast(0L)
                                setStatus(
                                    UpdateStatus(
                                        "ready",
                                        verifiedUpdate,
                                        verifiedBytes,
                                        verifiedUpdate.candidate.sizeBytes ?: verifiedBytes,
                                    ),
                                )
                            }
                        } catch (error: Exception) {
                            Log.w(TAG, "Downloaded update verification failed", error)
                            postToMain {
                                if (generation != operationGeneration) {
                                    return@postToMain
                                }
                                verificationInProgress = false
                                downloads.remove(downloadId)
                                downloadId = NO_DOWNLOAD
                                prefs.edit().remove(PREF_DOWNLOAD_ID).apply()
                                deleteDownloadFile(update)
                                setStatus(
                                    UpdateStatus(
                                        "error",
                                        update,
                                        error = "The downloaded update could not be verified. Download it again.",
                                    ),
                                )
                            }
                        }
                    }
                }

                else -> {
                    // Any other status, such as STATUS_FAILED, stops tracking the job and deletes
                    // the partial file.
                    polling = false
                    downloadId = NO_DOWNLOAD
                    prefs.edit().remove(PREF_DOWNLOAD_ID).apply()
                    deleteDownloadFile(update)
                    setStatus(
                        UpdateStatus(
                            "error",
                            update,
                            error = "The update download failed. Check your connection and try again.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Checks in order: a regular file of 1..MAX_APK_BYTES bytes, the expected size, the SHA-256
     * against any stored digest, parseable archive info, package name, version equal to the
     * candidate, version newer than the running build, and signing certificates. It returns the
     * hex digest.
     */
    private fun verifyDownloadedApk(update: PendingUpdate): String {
        val file = downloadFile(update)
        if (!file.isFile || file.length() !in 1..AngularUpdateProtocol.MAX_APK_BYTES) {
            throw IllegalArgumentException("Unexpected update file size")
        }
        update.candidate.sizeBytes?.let { expected ->
            require(file.length() == expected) { "Unexpected update file size" }
        }

        val digest =
            file.inputStream().use { input ->
                val sha = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    sha.update(buffer, 0, read)
                }
                // Lowercase hex of two characters per byte, 64 in all, which is the form
                // readPendingUpdate's regex accepts.
                sha.digest().joinToString("") { "%02x".format(it) }
            }
        // On the first pass after download no digest is stored, so it is recorded. The install
        // pass must match it, which pins the file between ready and install.
        update.sha256?.let { expected ->
            require(digest == expected) { "Update checksum did not match" }
        }

        val archiveInfo =
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ) ?: throw IllegalStateException("Downloaded file is not an Android package")
        require(archiveInfo.packageName == "quest.side.vr") {
            "Update package id does not match this app"
        }
        require(archiveInfo.longVersionCode == update.candidate.versionCode.toLong()) {
            "Update version does not match MelreDor metadata"
        }
        require(archiveInfo.longVersionCode > BuildConfig.VERSION_CODE) {
            "Update is not newer than this app"
        }

        val installedInfo =
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                "quest.side.vr",
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        // Every installed certificate digest must appear in the archive's set, as
        // signingCertificatesMatch defines.
        require(
            signingCertificatesMatch(
                installed = certificateDigests(installedInfo),
                archive = certificateDigests(archiveInfo),
            ),
        ) { "Update signing certificate does not match this app" }
        return digest
    }

    /**
     * Uses the content signers when there are several, otherwise the signing certificate history.
     * Null signingInfo yields an empty set, which signingCertificatesMatch rejects.
     */
    private fun certificateDigests(info: PackageInfo): Set<String> {
        val signingInfo = info.signingInfo ?: return emptySet()
        val signatures =
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        return buildSet {
            for (signature in signatures) {
                add(
                    MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())
                        .joinToString("") { "%02x".format(it) },
                )
            }
        }
    }

    /**
     * Reports whether the user has allowed this app to request package installs. startInstall
     * sends them to the settings screen when it is false.
     */
    private fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Same relative path as the DownloadManager destination in startDownload, so verification and
     * cleanup read the file that was downloaded.
     */
    internal fun downloadFile(update: PendingUpdate) =
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "updates/${update.candidate.apkName}",
        )

    /**
     * Deletion failures are ignored. A null candidate does nothing.
     */
    internal fun deleteDownloadFile(update: PendingUpdate?) {
        if (update != null) {
            runCatching { downloadFile(update).delete() }
        }
    }

    /**
     * Sends the body in fixed-length mode and requires a 2xx response. A declared Content-Length
     * over maxBytes is rejected, and bytes are also counted while reading, since the header may be
     * absent (-1). Example: with maxBytes 1000, a 1500-byte body without the header fails once the
     * total passes 1000.
     */
    private fun postJson(
        rawUrl: String,
        jsonBody: String,
        maxBytes: Long,
    ): String {
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "MelreDorVR/2.1.1")
        return try {
            val payload = jsonBody.toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            require(connection.responseCode in 200..299) {
                "MelreDor returned HTTP ${connection.responseCode}"
            }
            require(
                connection.contentLengthLong < 0L ||
                    connection.contentLengthLong <= maxBytes,
            ) { "MelreDor response was too large" }
            ByteArrayOutputStream().let { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        total += read.toLong()
                        require(total <= maxBytes) { "MelreDor response was too large" }
                        output.write(buffer, 0, read)
                    }
                }
                output.toString(Charsets.UTF_8.name())
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The URL is validated before any connection. The HEAD response must declare a length in
     * 1..MAX_APK_BYTES, so a missing header (-1) or a zero length fails the check.
     */
    private fun fetchContentLength(rawUrl: String): Long {
        require(AngularUpdateProtocol.validateApkUrl(rawUrl) != null) { "Invalid MelreDor APK URL" }
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        connection.requestMethod = "HEAD"
        connection.setRequestProperty("Accept", APK_MIME_TYPE)
        connection.setRequestProperty(
            "User-Agent",
            "MelreDorVR/2.1.1",
        )
        return try {
            require(connection.responseCode in 200..299) {
                "MelreDor APK returned HTTP ${connection.responseCode}"
            }
            connection.contentLengthLong.takeIf {
                it in 1..AngularUpdateProtocol.MAX_APK_BYTES
            }
                ?: throw IllegalArgumentException(
                    "MelreDor APK did not provide a valid download size",
                )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Clears all three keys, then rewrites them for a non-null candidate. The size must already be
     * known, or requireNotNull throws. The checksum is written once verified, and the download id
     * only while one is tracked. A null candidate leaves all three cleared. Uses a synchronous
     * commit.
     */
    internal fun persistPendingUpdate(update: PendingUpdate?) {
        val editor =
            prefs.edit()
                .remove(PREF_CANDIDATE)
                .remove(PREF_CHECKSUM)
                .remove(PREF_DOWNLOAD_ID)
        if (update != null) {
            val size = requireNotNull(update.candidate.sizeBytes) { "Update size has not been verified" }
            editor.putString(
                PREF_CANDIDATE,
                JSONObject()
                    .put("versionName", update.candidate.versionName)
                    .put("versionCode", update.candidate.versionCode)
                    .put("apkName", update.candidate.apkName)
                    .put("apkUrl", update.candidate.apkUrl)
                    .put("sizeBytes", size)
                    .toString(),
            )
            update.sha256?.let { editor.putString(PREF_CHECKSUM, it) }
            if (downloadId != NO_DOWNLOAD) {
                editor.putLong(PREF_DOWNLOAD_ID, downloadId)
            }
        }
        editor.commit()
    }

    /**
     * Any parse or validation failure discards the candidate, checksum and download id together
     * and returns null. A stored checksum must be 64 lowercase hex characters.
     */
    private fun readPendingUpdate(): PendingUpdate? {
        return try {
            val serialized = prefs.getString(PREF_CANDIDATE, null) ?: return null
            val storedChecksum = prefs.getString(PREF_CHECKSUM, null)
            require(storedChecksum == null || storedChecksum.matches(Regex("[0-9a-f]{64}"))) {
                "Invalid persisted checksum"
            }
            val json = JSONObject(serialized)
            val candidate =
                AngularUpdateCandidate(
                    json.getString("versionName"),
                    json.getInt("versionCode"),
                    json.getString("apkName"),
                    json.getString("apkUrl"),
                    json.getLong("sizeBytes"),
                )
            // Applies the same candidate validation to data read back from prefs, and a false
            // result lands in the discard path.
            require(AngularUpdateProtocol.validateCandidate(candidate, "quest.side.vr"))
            PendingUpdate(candidate, storedChecksum)
        } catch (error: Exception) {
            Log.w(TAG, "Discarding invalid persisted update state", error)
            prefs.edit()
                .remove(PREF_CANDIDATE)
                .remove(PREF_CHECKSUM)
                .remove(PREF_DOWNLOAD_ID)
                .apply()
            null
        }
    }

    /**
     * Does nothing after destroy or when next equals the current status by data class equality,
     * which suppresses repeated progress events. The event goes to the latest reply proxy.
     */
    internal fun setStatus(next: UpdateStatus) {
        if (destroyed || status == next) {
            return
        }
        status = next
        val event =
            JSONObject()
                .put("type", "event")
                .put("event", "status")
                .put("payload", next.toJson())
        postMessage(latestReplyProxy, event)
    }

    /**
     * Success shape: type response, the request id, ok true, and the status as result.
     */
    private fun sendResponse(
        replyProxy: JavaScriptReplyProxy?,
        id: String,
        value: UpdateStatus,
    ) {
        val response =
            JSONObject()
                .put("type", "response")
                .put("id", id)
                .put("ok", true)
                .put("result", value.toJson())
        postMessage(replyProxy, response)
    }

    /**
     * A missing id is sent as JSON null so the page still receives the failure. The message is cut
     * to 2048 characters.
     */
    private fun sendError(
        replyProxy: JavaScriptReplyProxy?,
        id: String?,
        message: String,
    ) {
        val response =
            JSONObject()
                .put("type", "response")
                .put("id", id ?: JSONObject.NULL)
                .put("ok", false)
                .put(
                    "error",
                    JSONObject().put("message", message.take(2048)),
                )
        postMessage(replyProxy, response)
    }

    /**
     * Encodes on the calling thread and delivers through the view's message queue, checking
     * destroyed again when it runs. A failing proxy is forgotten if it is still the latest.
     */
    private fun postMessage(
        replyProxy: JavaScriptReplyProxy?,
        message: JSONObject,
    ) {
        if (replyProxy == null || destroyed) {
            return
        }
        val encoded = message.toString()
        angularView.post {
            if (destroyed) {
                return@post
            }
            try {
                replyProxy.postMessage(encoded)
            } catch (error: Exception) {
                if (latestReplyProxy === replyProxy) {
                    latestReplyProxy = null
                }
                Log.w(TAG, "Could not deliver update status to Angular", error)
            }
        }
    }

    /**
     * Checks destroyed when the action runs, not when it is posted, so worker results arriving
     * after destroy are dropped.
     */
    private fun postToMain(action: () -> Unit) {
        mainHandler.post {
            if (!destroyed) {
                action()
            }
        }
    }

    /**
     * Uses RECEIVER_NOT_EXPORTED on API 33 and above, and records registration for destroy.
     */
    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(downloadReceiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * Registered the same way, but with no flag, which is why destroy unregisters it inside
     * runCatching.
     */
    private fun registerInstallResultReceiver() {
        val filter = IntentFilter(AngularUpdateInstallProtocol.RESULT_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                installResultReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(installResultReceiver, filter)
        }
    }

    /**
     * sha256 stays null until the first successful verification records the file's digest.
     */
    internal data class PendingUpdate(
        val candidate: AngularUpdateCandidate,
        val sha256: String? = null,
    )

    /**
     * totalBytes defaults to the candidate's size. Equality of the whole record drives setStatus's
     * duplicate suppression.
     */
    internal data class UpdateStatus(
        val phase: String,
        val pending: PendingUpdate? = null,
        val bytesDownloaded: Long = 0L,
        val totalBytes: Long? = pending?.candidate?.sizeBytes,
        val error: String? = null,
    ) {
        /**
         * Absent values are written as JSONObject.NULL, so every key is always present in the
         * page's payload.
         */
        fun toJson(): JSONObject =
            JSONObject()
                .put("phase", phase)
                .put("currentVersionName", "2.1.1")
                .put("currentVersionCode", BuildConfig.VERSION_CODE)
                .put("availableVersionName", pending?.candidate?.versionName ?: JSONObject.NULL)
                .put("availableVersionCode", pending?.candidate?.versionCode ?: JSONObject.NULL)
                .put("bytesDownloaded", bytesDownloaded)
                .put("totalBytes", totalBytes ?: JSONObject.NULL)
                .put("error", error ?: JSONObject.NULL)
    }

    companion object {
        private const val TAG = "MelreDorAngularUpdate"
        private const val PREFS_NAME = "melredor_angular_update"
        private const val PREF_CANDIDATE = "candidate"
        private const val PREF_CHECKSUM = "checksum"
        private const val PREF_DOWNLOAD_ID = "download_id"
        private const val PREF_LAST_CHECK = "last_check"
        private const val PREF_API_BASE_URL = "api_base_url"
        private const val PREF_INSTALL_SESSION_ID = "install_session_id"
        private const val PREF_INSTALL_ERROR = "install_error"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between unforced checks.
         */
        private const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
        /**
         * Delay between DownloadManager progress queries while a download is active.
         */
        private const val POLL_INTERVAL_MS = 500L
        private const val NO_DOWNLOAD = -1L
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val MAX_MESSAGE_LENGTH = 8 * 1024
        private const val MAX_ID_LENGTH = 128
        private const val BRIDGE_NAME = "melredorUpdateHost"
        private const val APP_ORIGIN = "https://appassets.androidplatform.net"

        /**
         * Case-insensitive match on scheme and host, and the port must be -1 (default) or 443.
         * Example: "HTTPS" with port 443 passes, while port 8443 or a null scheme fails, since a
         * null receiver of equals matches only null.
         */
        internal fun isTrustedAngularOrigin(
            scheme: String?,
            host: String?,
            port: Int,
        ): Boolean =
            scheme.equals("https", ignoreCase = true) &&
                host.equals("appassets.androidplatform.net", ignoreCase = true) &&
                (port == -1 || port == 443)

        /**
         * Both sets must be non-empty, and the archive must hold every installed digest. Extra
         * archive digests are allowed. Example: installed {a} and archive {a, b} match, while
         * installed {a, b} and archive {b} do not.
         */
        internal fun signingCertificatesMatch(
            installed: Set<String>,
            archive: Set<String>,
        ): Boolean = installed.isNotEmpty() && archive.isNotEmpty() && archive.containsAll(installed)
    }
}
