/*
 * Receives files that reach the app through share intents or the system picker, copies each one
 * into staging storage owned by AngularImportStore on a bounded background worker, and serves the
 * staged files to the packaged Angular page over a WebView message listener. Intake runs
 * acceptIntent or acceptPickerResult, then acceptUri, then the copy worker's inspect and stage,
 * then store.addReady, and finally a "pending" event to the page. The page sends JSON requests
 * tagged with an id and sessionId; handleMessage validates them, settles the session, runs the
 * store call on a second worker and replies through postMessage on the WebView's thread.
 * intakeLock guards the in-flight counter and the handles of the running copy so destroy can
 * cancel it from another thread, and the error queue is drained by the page through takeNextError.
 * installBridge must run before the page can send requests, and destroy ends all intake and
 * delivery.
 */
package quest.side.vr

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.StatFs
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.ArrayDeque
import java.util.Base64
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject
import quest.side.vr.devicecontrols.DeviceHostSessionTracker

/**
 * Each instance is bound to one WebView and one store; once destroy has run, acceptIntent,
 * acceptPickerResult and reportPickerError do nothing.
 */
internal class AngularImportHost(
    context: Context,
    private val angularView: WebView,
    private val store: AngularImportStore
) {
    /**
     * Pairs the most recent accepted session with its reply proxy so events can be pushed without
     * a request; it is replaced on every accepted message and cleared on destroy or on a failed
     * delivery.
     */
    private data class RendererSink(
        val sessionId: String,
        val replyProxy: JavaScriptReplyProxy,
    )

    private val appContext = context.applicationContext
    private val resolver = appContext.contentResolver
    /**
     * User-facing messages waiting for the page to pull; guarded by synchronizing on the deque
     * itself and capped at 16 entries by enqueueError.
     */
    private val errors = ArrayDeque<String>()
    /**
     * Decides whether an incoming sessionId is the first, the current, a replacement or a stale
     * one, and answers isActive checks at run and delivery time.
     */
    private val sessions = DeviceHostSessionTracker()
    /**
     * Runs bridge requests off the calling thread; when it refuses a task, handleMessage answers
     * with a "busy" error instead of failing.
     */
    private val worker = newBoundedAngularBridgeWorker(name = TAG)
    /**
     * Kept apart from the request worker so a long file copy never delays bridge requests; at most
     * 16 copies may wait in its queue.
     */
    private val copyWorker = newBoundedAngularBridgeWorker(name = "MelreDorImportCopy", maxQueuedRequests = 16)
    private val intakeLock = Any()
    /**
     * Counts URIs reserved by acceptUri whose copy has not yet finished or failed; added to the
     * store's pending count when enforcing the import limit.
     */
    private var intakesInFlight = 0
    /**
     * The cancellation signal doubles as the identity of the running copy: the stream, descriptor
     * and target fields below belong to whichever copy installed this signal.
     */
    private var activeCopyCancellation: CancellationSignal? = null
    private var activeCopyDescriptor: ParcelFileDescriptor? = null
    private var activeCopyInput: InputStream? = null
    private var activeCopyOutput: FileOutputStream? = null
    private var activeCopyTarget: File? = null
    private var bridgeInstalled = false

    /**
     * Read without a lock by the copy loop and by posted UI work, so it must be volatile.
     */
    @Volatile
    private var destroyed = false

    /**
     * Written when a message is accepted and read from the copy worker by emitPending, so it must
     * be volatile.
     */
    @Volatile
    private var rendererSink: RendererSink? = null

    /**
     * Returns false without registering anything when the listener feature is missing; otherwise
     * the WebView only delivers messages from APP_ORIGIN, and the callback further rejects
     * subframes and origins that AngularPocActivity does not treat as the packaged page.
     */
    fun installBridge(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted import bridge")
            return false
        }
        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (isMainFrame && AngularPocActivity.isPackagedAngularOrigin(
                    sourceOrigin.scheme,
                    sourceOrigin.host,
                    sourceOrigin.port
                )
            ) {
                handleMessage(message, replyProxy)
            } else {
                Log.w(TAG, "Rejected import message from $sourceOrigin (mainFrame=$isMainFrame)")
            }
        }
        // Recorded so destroy removes the listener only when it was really added.
        bridgeInstalled = true
        return true
    }

    /**
     * Only actions the policy supports are handled; a share with no single usable URI queues an
     * error for the page instead of throwing.
     */
    fun acceptIntent(intent: Intent?) {
        if (destroyed || intent == null || !AngularImportPolicy.supportsAction(intent.action)) return
        val uri = extractSingleUri(intent)
        if (uri == null) {
            enqueueError("MelreDor couldn't find a file in that share. Choose the APK or OBB and try again.")
            return
        }
        acceptUri(uri, intent.type, AngularImportOrigin.Share)
    }

    /**
     * Each distinct URI is passed to acceptUri on its own, so one rejected file does not stop the
     * rest; a null intent yields an empty list and the error message.
     */
    fun acceptPickerResult(intent: Intent?) {
        if (destroyed) return
        val uris = extractPickerUris(intent)
        if (uris.isEmpty()) {
            enqueueError("MelreDor couldn't read the selected file. Choose the APK or OBB and try again.")
            return
        }
        uris.forEach { uri ->
            acceptUri(uri, intent?.type, AngularImportOrigin.Picker)
        }
    }

    fun reportPickerError(message: String) {
        enqueueError(message)
    }

    /**
     * Checks the scheme, then reserves an intake slot under the lock. With a limit of 3, two ready
     * files plus one copy in flight already make 3, so a fourth URI is refused before any work is
     * queued.
     */
    private fun acceptUri(uri: Uri, intentType: String?, origin: AngularImportOrigin) {
        if (!AngularImportPolicy.supportsScheme(uri.scheme)) {
            enqueueError("MelreDor can't open that file source. Choose a local APK or OBB and try again.")
            return
        }
        synchronized(intakeLock) {
            if (
                store.pendingCount() + intakesInFlight >=
                AngularImportPolicy.MAX_PENDING_IMPORTS
            ) {
                enqueueError("Too many files are waiting. Let the current sideloads finish, then try again.")
                return
            }
            // The slot is taken before execute so concurrent calls see it; the task's finally
            // block or the rejection handler below always gives it back.
            intakesInFlight += 1
        }
        try {
            copyWorker.execute {
                // A new signal per copy, so finishActiveCopy and stage can tell whether this copy
                // still owns the active fields or was cancelled by destroy.
                val cancellation = CancellationSignal()
                try {
                    synchronized(intakeLock) {
                        // Checking destroyed under the same lock that cancelActiveCopy takes means
                        // destroy either finds this signal and cancels it, or this task sees
                        // destroyed and stops.
                        if (destroyed) error("Import was cancelled.")
                        activeCopyCancellation = cancellation
                    }
                    val metadata = inspect(uri, intentType, cancellation)
                    stage(uri, metadata, cancellation, origin)
                } catch (exception: Exception) {
                    Log.w(TAG, "Could not stage ${origin.wireName} file", exception)
                    // Only IllegalArgumentException messages, which stage and inspect word for
                    // users, reach the page; cancellations raised by error() are
                    // IllegalStateException and get the generic text, and enqueueError drops
                    // everything once destroyed.
                    enqueueError(
                        (exception as? IllegalArgumentException)?.message
                            ?.takeIf { it.isNotBlank() }
                            ?: "MelreDor couldn't read the file. Choose it again and retry."
                    )
                } finally {
                    // Closes any handles still published for this copy; it does nothing if destroy
                    // already took them.
                    finishActiveCopy(cancellation)
                    synchronized(intakeLock) { intakesInFlight -= 1 }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor refused the task, so the reservation is undone here because the finally
            // block above will never run.
            synchronized(intakeLock) { intakesInFlight -= 1 }
            enqueueError("MelreDor is busy receiving another shared file. Wait a moment and try again.")
        }
    }

    /**
     * Safe to call twice. destroyed is set first so the copy loop and queued posts stop, then the
     * listener is removed, the session and sink are dropped, the running copy is cancelled so a
     * blocked read fails, and both workers are interrupted through shutdownNow.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        rendererSink = null
        sessions.clear()
        cancelActiveCopy()
        copyWorker.shutdownNow()
        worker.shutdownNow()
        synchronized(errors) { errors.clear() }
    }

    /**
     * VIEW uses the intent data. SEND prefers EXTRA_STREAM and falls back to clip data only when
     * it holds exactly one item, so a multi-file share yields null and the error message.
     */
    private fun extractSingleUri(intent: Intent): Uri? =
        when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
            }
            else -> null
        }

    private fun extractPickerUris(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        // A LinkedHashSet drops a URI that appears both as data and as a clip item while keeping
        // pick order.
        val uris = LinkedHashSet<Uri>()
        intent.data?.let(uris::add)
        intent.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri?.let(uris::add)
            }
        }
        return uris.toList()
    }

    /**
     * Queries name and size only for content URIs, passing the cancellation so destroy can abort a
     * slow provider; other schemes skip straight to the path-based name.
     */
    private fun inspect(
        uri: Uri,
        intentType: String?,
        cancellation: CancellationSignal,
    ): ImportMetadata {
        var displayName: String? = null
        var sizeBytes: Long? = null
        if (uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
                cancellation,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        displayName = cursor.getString(nameIndex)
                    }
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        sizeBytes = cursor.getLong(sizeIndex)
                    }
                }
            }
        }
        // Without a provider name, the last path segment is trimmed after its final slash and
        // backslash, so a segment of "dir\game.apk" becomes "game.apk"; with no segment at all,
        // the policy check receives an empty string.
        val fileName = AngularImportPolicy.requireFileName(
            displayName ?: uri.lastPathSegment?.substringAfterLast('/')
                ?.substringAfterLast('\\').orEmpty()
        )
        // A name the policy cannot classify throws IllegalStateException here, which acceptUri
        // reports with its generic message.
        val kind = checkNotNull(AngularImportPolicy.kindForFileName(fileName))
        // The provider's size is advisory. A missing or negative value counts as 0, and the copy
        // loop enforces the limit again on the bytes actually read.
        if ((sizeBytes?.takeIf { it >= 0 } ?: 0L) > AngularImportPolicy.MAX_IMPORT_BYTES) {
            throw IllegalArgumentException("$fileName is larger than the 8 GB shared-file limit.")
        }
        // The content type falls back to DEFAULT_CONTENT_TYPE and is cut to 256 characters.
        return ImportMetadata(
            fileName = fileName,
            kind = kind,
            contentType = (intentType ?: DEFAULT_CONTENT_TYPE).take(256),
        )
    }

    /**
     * Copies the URI into a fresh store target, enforcing per-file, total and free-space limits on
     * the bytes actually read, and hands the finished file to the store. Any failure deletes the
     * partial target and rethrows to acceptUri.
     */
    private fun stage(
        uri: Uri,
        metadata: ImportMetadata,
        cancellation: CancellationSignal,
        origin: AngularImportOrigin,
    ) {
        if (destroyed) error("Import host is closing.")
        val sourceId = AngularImportStore.newSourceId()
        val target = store.createTarget(sourceId)
        // Snapshot taken once; the total limit below adds this copy's running count to it.
        val alreadyStagedBytes = store.totalBytes()
        var input: InputStream? = null
        var output: FileOutputStream? = null
        var descriptor: ParcelFileDescriptor? = null
        try {
            synchronized(intakeLock) {
                // If cancelActiveCopy has already cleared or replaced the signal, the copy stops
                // before opening anything.
                if (destroyed || activeCopyCancellation !== cancellation) {
                    error("Import was cancelled.")
                }
                // Published so cancelActiveCopy can delete a partial file left by an interrupted
                // copy.
                activeCopyTarget = target
            }
            descriptor = resolver.openFileDescriptor(uri, "r", cancellation)
                ?: throw IllegalArgumentException("The shared file could not be opened.")
            input = FileInputStream(descriptor.fileDescriptor)
            synchronized(intakeLock) {
                if (destroyed) error("Import was cancelled.")
                // Publishing the descriptor and stream lets destroy close them from its own
                // thread, which makes a blocked read throw and ends the loop.
                activeCopyDescriptor = descriptor
                activeCopyInput = input
            }
            output = FileOutputStream(target, false).also {
                synchronized(intakeLock) {
                    if (destroyed) error("Import was cancelled.")
                    activeCopyOutput = it
                }
            }
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            var bytesCopied = 0L
            var reachedEnd = false
            // shutdownNow interrupts the worker, and destroy sets the flag; either stops the loop
            // before the next read.
            while (!destroyed && !Thread.currentThread().isInterrupted) {
                val read = input.read(buffer)
                if (read < 0) {
                    reachedEnd = true
                    break
                }
                // A zero-length read is retried without counting toward any limit.
                if (read == 0) continue
                bytesCopied += read
                // Limits are checked before the write, so bytes past a limit are never written to
                // the target.
                if (bytesCopied > AngularImportPolicy.MAX_IMPORT_BYTES) {
                    throw IllegalArgumentException(
                        "${metadata.fileName} is larger than the 8 GB shared-file limit."
                    )
                }
                if (
                    alreadyStagedBytes + bytesCopied > AngularImportPolicy.MAX_TOTAL_STAGED_BYTES
                ) {
                    throw IllegalArgumentException(
                        "Shared files are using the 8 GB staging limit. Let current sideloads finish, then try again."
                    )
                }
                // Subtracts the chunk about to be written from the space now free, so the check
                // applies to space after the write; a full 131072-byte read needs that many bytes
                // above the minimum.
                val remaining = StatFs(target.parentFile!!.absolutePath).availableBytes - read
                if (remaining < AngularImportPolicy.MIN_FREE_SPACE_BYTES) {
                    throw IllegalArgumentException(
                        "This headset needs at least 512 MB free after staging a shared file. Free some space and try again."
                    )
                }
                output.write(buffer, 0, read)
            }
            // The loop only ends without reaching end of input when the host closes or the thread is interrupted.
            if (!reachedEnd) {
                error("Import was cancelled.")
            }
            // Flushes the file to storage before it is offered to the page.
            output.fd.sync()
            // The sync runs first, but an empty result still throws here and the catch deletes the
            // target.
            if (bytesCopied <= 0) throw IllegalArgumentException("The shared file is empty.")
            // Registering and clearing activeCopyTarget inside one lock hands the file to the
            // store, so a destroy arriving after this point will not delete it.
            synchronized(intakeLock) {
                if (destroyed) error("Import was cancelled.")
                store.addReady(
                    AngularImportDescriptor(
                        sourceId = sourceId,
                        fileName = metadata.fileName,
                        kind = metadata.kind,
                        sizeBytes = bytesCopied,
                        contentType = metadata.contentType,
                        origin = origin,
                        file = target,
                    )
                )
                activeCopyTarget = null
            }
            // Tells the page that a new import can be claimed.
            emitPending()
        } catch (exception: Exception) {
            if (target.isFile) target.delete()
            throw exception
        } finally {
            synchronized(intakeLock) {
                // Fields are cleared only while they still belong to this target; after a
                // successful handoff the target is already null, and finishActiveCopy clears the
                // rest. Double closes are absorbed by closeQuietly.
                if (activeCopyTarget === target) {
                    activeCopyDescriptor = null
                    activeCopyInput = null
                    activeCopyOutput = null
                    activeCopyTarget = null
                }
            }
            closeQuietly(output)
            closeQuietly(input)
            closeQuietly(descriptor)
        }
    }

    /**
     * Takes and clears the active handles only when they still belong to this copy's signal, then
     * closes them outside the lock.
     */
    private fun finishActiveCopy(cancellation: CancellationSignal) {
        val closeables = synchronized(intakeLock) {
            if (activeCopyCancellation !== cancellation) return
            listOf(activeCopyOutput, activeCopyInput, activeCopyDescriptor).also {
                activeCopyCancellation = null
                activeCopyDescriptor = null
                activeCopyInput = null
                activeCopyOutput = null
                activeCopyTarget = null
            }
        }
        closeables.forEach(::closeQuietly)
    }

    /**
     * Snapshots and clears every active field under the lock, then cancels, closes and deletes
     * outside it, so a slow close never blocks the copy thread waiting on intakeLock.
     */
    private fun cancelActiveCopy() {
        val (cancellation, closeables, target) = synchronized(intakeLock) {
            val closeables = listOf(activeCopyOutput, activeCopyInput, activeCopyDescriptor)
            val value = Triple(activeCopyCancellation, closeables, activeCopyTarget)
            activeCopyCancellation = null
            activeCopyDescriptor = null
            activeCopyInput = null
            activeCopyOutput = null
            activeCopyTarget = null
            value
        }
        try {
            cancellation?.cancel()
        } catch (_: Exception) {
        }
        closeables.forEach(::closeQuietly)
        if (target?.isFile == true) target.delete()
    }

    /**
     * Close failures are ignored because every caller is already tearing down.
     */
    private fun closeQuietly(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Validates and settles the session on the calling thread, then runs the store call on the
     * worker. A message longer than 131072 characters is refused before parsing.
     */
    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val data = message.data
        if (data == null || data.length > MAX_MESSAGE_LENGTH) {
            sendError(replyProxy, null, null, "invalid_request", "Import request must be a reasonably sized JSON string.")
            return
        }
        val request = try {
            JSONObject(data)
        } catch (_: Exception) {
            sendError(replyProxy, null, null, "invalid_request", "Import request was not valid JSON.")
            return
        }
        // Both id and sessionId must be non-blank and at most 128 characters; error replies echo
        // whichever ones were valid.
        val id = request.optString("id").takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
        val sessionId = request.optString("sessionId")
            .takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
        if (id == null || sessionId == null) {
            sendError(replyProxy, sessionId, id, "invalid_request", "Import request requires id and sessionId.")
            return
        }
        // A stale session is refused; a replacement resets the store's per-renderer state so the
        // new page starts clean.
        when (sessions.claim(sessionId)) {
            DeviceHostSessionTracker.Claim.Stale -> {
                sendError(replyProxy, sessionId, id, "stale_session", "This renderer session has been replaced.")
                return
            }
            is DeviceHostSessionTracker.Claim.Replaced -> store.resetRendererSession()
            DeviceHostSessionTracker.Claim.Current,
            DeviceHostSessionTracker.Claim.Initial -> Unit
        }
        // The newest accepted session becomes the target of pushed events.
        rendererSink = RendererSink(sessionId, replyProxy)
        val method = request.optString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        val task = Runnable {
            // Rechecked on the worker because a newer session may have claimed the bridge while
            // this task was queued.
            if (!sessions.isActive(sessionId)) {
                sendError(replyProxy, sessionId, id, "stale_session", "This renderer session has been replaced.")
                return@Runnable
            }
            try {
                // A null result, such as no import to claim or no queued error, is sent as JSON
                // null.
                val result = when (method) {
                    "claimNextImport" -> store.claimNext()?.let { descriptor ->
                        descriptor.toJson()
                    }
                    "reserveImport" -> JSONObject()
                        .put("sourceId", requireString(params, "sourceId"))
                        .put(
                            "reserved",
                            store.claimExisting(requireString(params, "sourceId")),
                        )
                    "readStart" -> store.startRead(
                        operationId = requireString(params, "operationId"),
                        sourceId = requireString(params, "sourceId"),
                    ).let { size ->
                        JSONObject()
                            .put("operationId", requireString(params, "operationId"))
                            .put("sizeBytes", size)
                            .put("chunkSize", AngularImportPolicy.READ_CHUNK_BYTES)
                    }
                    "readChunk" -> store.readChunk(
                        operationId = requireString(params, "operationId"),
                        expectedOffset = requireLong(params, "offset"),
                    ).toJson()
                    "readFinish" -> JSONObject()
                        .put("operationId", requireString(params, "operationId"))
                        .put("finished", store.finishRead(requireString(params, "operationId")))
                    "release" -> JSONObject()
                        .put("sourceId", requireString(params, "sourceId"))
                        .put("released", store.release(requireString(params, "sourceId")))
                    "stageStart" -> store.startStage(
                        operationId = requireString(params, "operationId"),
                        fileName = requireFileName(params, "fileName"),
                        sizeBytes = requireLong(params, "sizeBytes"),
                        contentType = requireContentType(params, "contentType"),
                    ).toJson()
                    "stageChunk" -> JSONObject()
                        .put("operationId", requireString(params, "operationId"))
                        .put("offset", requireLong(params, "offset"))
                        .put(
                            "bytesWritten",
                            store.appendStage(
                                operationId = requireString(params, "operationId"),
                                expectedOffset = requireLong(params, "offset"),
                                bytes = requireChunk(params, "data"),
                            )
                        )
                    "stageFinish" -> store.finishStage(requireString(params, "operationId")).toJson()
                    "stageAbort" -> JSONObject()
                        .put("operationId", requireString(params, "operationId"))
                        .put("aborted", store.abortStage(requireString(params, "operationId")))
                    "takeNextError" -> takeNextError()
                    else -> throw IllegalArgumentException("Unsupported import method: $method")
                }
                sendResponse(replyProxy, sessionId, id, result)
            } catch (exception: IllegalArgumentException) {
                sendError(
                    replyProxy,
                    sessionId,
                    id,
                    "invalid_request",
                    exception.message ?: "Invalid import request."
                )
            } catch (exception: Exception) {
                Log.w(TAG, "Import request failed: $method", exception)
                sendError(
                    replyProxy,
                    sessionId,
                    id,
                    "import_failed",
                    exception.message ?: "Android import failed."
                )
            }
        }
        try {
            worker.execute(task)
        } catch (_: RejectedExecutionException) {
            sendError(
                replyProxy,
                sessionId,
                id,
                "busy",
                "Shared-file handling is busy. Try again in a moment."
            )
        }
    }

    /**
     * Hands out queued errors oldest first, one per call, or null when none are waiting.
     */
    private fun takeNextError(): JSONObject? = synchronized(errors) {
        errors.pollFirst()?.let { JSONObject().put("message", it) }
    }

    /**
     * Once 16 messages are waiting, the oldest is dropped; the pending event prompts the page to
     * call takeNextError.
     */
    private fun enqueueError(message: String) {
        if (destroyed) return
        synchronized(errors) {
            if (errors.size >= 16) errors.pollFirst()
            errors.addLast(message)
        }
        emitPending()
    }

    /**
     * The event carries an empty payload; the page learns what changed by calling claimNextImport
     * or takeNextError.
     */
    private fun emitPending() {
        val sink = rendererSink ?: return
        postMessage(
            sink.replyProxy,
            JSONObject()
                .put("type", "event")
                .put("sessionId", sink.sessionId)
                .put("event", "pending")
                .put("payload", JSONObject())
        )
    }

    private fun sendResponse(
        replyProxy: JavaScriptReplyProxy,
        sessionId: String,
        id: String,
        result: Any?,
    ) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("sessionId", sessionId)
                .put("id", id)
                .put("ok", true)
                .put("result", result ?: JSONObject.NULL)
        )
    }

    private fun sendError(
        replyProxy: JavaScriptReplyProxy,
        sessionId: String?,
        id: String?,
        code: String,
        message: String,
    ) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("sessionId", sessionId ?: JSONObject.NULL)
                .put("id", id ?: JSONObject.NULL)
                .put("ok", false)
                .put("error", JSONObject().put("code", code).put("message", message))
        )
    }

    /**
     * Serializes on the calling thread and delivers on the WebView's thread. Error replies go out
     * even to an inactive session so the requester learns it is stale, while events and successful
     * replies to an inactive session are dropped.
     */
    private fun postMessage(replyProxy: JavaScriptReplyProxy?, message: JSONObject) {
        if (replyProxy == null || destroyed) return
        val encoded = message.toString()
        val targetSessionId = message.opt("sessionId") as? String
        // Events and successful responses are dropped once their session is no longer active.
        val sessionGated = message.optString("type") == "event" || message.optBoolean("ok", false)
        angularView.post {
            if (destroyed || sessionGated && targetSessionId != null &&
                !sessions.isActive(targetSessionId)
            ) {
                return@post
            }
            try {
                replyProxy.postMessage(encoded)
            } catch (exception: Exception) {
                Log.w(TAG, "Could not deliver import bridge message", exception)
                // A proxy that fails to deliver stops being the event target, but only if it is
                // still the current sink.
                if (rendererSink?.replyProxy === replyProxy) rendererSink = null
            }
        }
    }

    /**
     * Enum fields are sent by their wire names.
     */
    private fun AngularImportDescriptor.toJson(): JSONObject =
        JSONObject()
            .put("sourceId", sourceId)
            .put("fileName", fileName)
            .put("kind", kind.wireName)
            .put("sizeBytes", sizeBytes)
            .put("contentType", contentType)
            .put("origin", origin.wireName)

    /**
     * Chunk bytes are sent as standard Base64 text.
     */
    private fun AngularImportChunk.toJson(): JSONObject =
        JSONObject()
            .put("operationId", operationId)
            .put("offset", offset)
            .put("data", Base64.getEncoder().encodeToString(bytes))
            .put("done", done)

    /**
     * chunkSize tells the page the largest chunk stageChunk will accept.
     */
    private fun AngularImportStage.toJson(): JSONObject =
        JSONObject()
            .put("operationId", operationId)
            .put("sourceId", sourceId)
            .put("sizeBytes", sizeBytes)
            .put("chunkSize", AngularImportPolicy.READ_CHUNK_BYTES)

    /**
     * Every string parameter shares the 128-character id limit; blank or missing values are
     * invalid.
     */
    private fun requireString(request: JSONObject, name: String): String =
        request.optString(name)
            .takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
            ?: throw IllegalArgumentException("$name is invalid.")

    /**
     * A missing key reports "required"; optLong returns -1 for values it cannot read as a number,
     * so those and negative numbers report "invalid".
     */
    private fun requireLong(request: JSONObject, name: String): Long {
        if (!request.has(name)) throw IllegalArgumentException("$name is required.")
        val value = request.optLong(name, -1)
        if (value < 0) throw IllegalArgumentException("$name is invalid.")
        return value
    }

    private fun requireFileName(request: JSONObject, name: String): String =
        AngularImportPolicy.requireFileName(request.optString(name))

    /**
     * An absent or blank type becomes DEFAULT_CONTENT_TYPE; a type over 256 characters is refused.
     */
    private fun requireContentType(request: JSONObject, name: String): String =
        request.optString(name, DEFAULT_CONTENT_TYPE)
            .takeIf { it.length <= 256 }?.ifBlank { DEFAULT_CONTENT_TYPE }
            ?: throw IllegalArgumentException("$name is invalid.")

    /**
     * Text is capped at 65536 characters before decoding, which bounds decode work to at most
     * 49152 bytes; the decoded chunk must be non-empty and no larger than READ_CHUNK_BYTES.
     */
    private fun requireChunk(request: JSONObject, name: String): ByteArray {
        val encoded = request.optString(name)
            .takeIf { it.isNotEmpty() && it.length <= 64 * 1024 }
            ?: throw IllegalArgumentException("$name is invalid.")
        val decoded = try {
            Base64.getDecoder().decode(encoded)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("$name is invalid.")
        }
        if (decoded.isEmpty() || decoded.size > AngularImportPolicy.READ_CHUNK_BYTES) {
            throw IllegalArgumentException("$name is invalid.")
        }
        return decoded
    }

    /**
     * Carries the name, kind and content type from inspect to stage.
     */
    private data class ImportMetadata(
        val fileName: String,
        val kind: AngularImportKind,
        val contentType: String,
    )

    companion object {
        private const val APP_HOST = "appassets.androidplatform.net"
        private const val APP_ORIGIN = "https://appassets.androidplatform.net"
        private const val BRIDGE_NAME = "melredorImportHost"
        private const val COPY_BUFFER_BYTES = 128 * 1024
        private const val DEFAULT_CONTENT_TYPE = "application/octet-stream"
        private const val MAX_ID_LENGTH = 128
        private const val MAX_MESSAGE_LENGTH = 128 * 1024
        private const val TAG = "MelreDorImport"
    }
}
