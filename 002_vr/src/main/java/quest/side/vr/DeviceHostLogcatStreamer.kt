/*
 * Streams the headset's own logcat output over a local ADB shell to a caller, one acknowledged
 * chunk at a time. start checks the permission and the endpoint, claims the single active slot and
 * submits run to a one-thread pool. run reads the shell stream, passes base64 chunks to onChunk
 * and waits for each acknowledgement before it reads again. acknowledge and cancel act only on the
 * operation in the active slot, with the id checks done by its state object. When run ends it
 * clears the slot and reports one end result through onEnd.
 */
package quest.side.vr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import quest.side.vr.devicecontrols.AdbTargetTransportResult
import quest.side.vr.devicecontrols.AdbTransportFailure
import quest.side.vr.devicecontrols.DeviceControlTransport
import quest.side.vr.devicecontrols.LocalAdbSessionError
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.recovery.AdbEndpoint

internal class DeviceHostLogcatStreamer(context: Context) {
    private val appContext = context.applicationContext
    private val active = AtomicReference<Operation?>(null)
    /**
     * At most one thread plus a SynchronousQueue with no capacity means a submit while the worker
     * is busy is refused by AbortPolicy, not queued. The idle thread exits after 30 seconds, and
     * daemon threads don't keep the process alive.
     */
    private val executor = ThreadPoolExecutor(
        0,
        1,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { task ->
            Thread(task, "MelreDorLogcatSession").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )

    /**
     * Returns Started only once the operation holds the active slot and its worker is submitted;
     * onChunk and onEnd are then called on the worker thread.
     */
    fun start(
        sessionId: String,
        operationId: String,
        onChunk: (DeviceHostLogcatChunk) -> Unit,
        onEnd: (DeviceHostLogcatEnd) -> Unit,
    ): DeviceHostLogcatStart {
        if (
            appContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return DeviceHostLogcatStart.Rejected(
                LocalAdbSessionError(
                    "setup_required",
                    "Device Controls has not been provisioned for this app installation.",
                ),
            )
        }
        val endpoint = LocalAdbSessionManager.currentEndpointForStream()
            ?: return DeviceHostLogcatStart.Rejected(
                LocalAdbSessionError(
                    "connection_unavailable",
                    "The headset's local ADB connection is not ready.",
                ),
            )
        val operation = Operation(sessionId, operationId, DeviceHostLogcatOperationState(sessionId, operationId), onChunk, onEnd)
        // compareAndSet from null lets at most one operation be active, so a second start while
        // one runs gets stream_busy.
        if (!active.compareAndSet(null, operation)) {
            return DeviceHostLogcatStart.Rejected(
                LocalAdbSessionError("stream_busy", "A logcat stream is already active."),
            )
        }
        val future = try {
            executor.submit { run(operation, endpoint) }
        } catch (_: RejectedExecutionException) {
            // Releases the slot only if it still holds this operation, so a refused submit does
            // not block later starts.
            active.compareAndSet(operation, null)
            return DeviceHostLogcatStart.Rejected(
                LocalAdbSessionError("stream_busy", "The logcat worker is temporarily busy."),
            )
        }
        operation.future.set(future)
        // A cancel that lands between submit and the set above finds no future, so the state is
        // checked again here and the future is cancelled directly.
        if (operation.state.isCancelled()) future.cancel(true)
        return DeviceHostLogcatStart.Started
    }

    /**
     * The state checks the ids; with no active stream the result is false.
     */
    fun acknowledge(sessionId: String, operationId: String, sequence: Long): Boolean =
        active.get()?.state?.acknowledge(sessionId, operationId, sequence) ?: false

    fun cancel(sessionId: String, operationId: String): Boolean {
        val operation = active.get() ?: return false
        // The state refuses ids that don't match, so a cancel for a stale operation leaves the
        // current stream running.
        if (!operation.state.cancel(sessionId, operationId)) return false
        // Closing the transport lets a blocked read return; cancelling the future then interrupts
        // the worker thread.
        operation.cancelTransport.get()?.invoke()
        operation.future.get()?.cancel(true)
        return true
    }

    /**
     * Cancels with no id check, as destroy needs.
     */
    fun cancelAll() {
        active.get()?.let { operation ->
            operation.state.cancel()
            operation.cancelTransport.get()?.invoke()
            operation.future.get()?.cancel(true)
        }
    }

    fun destroy() {
        cancelAll()
        // Interrupts the worker; the executor accepts no further starts after this.
        executor.shutdownNow()
    }

    private fun run(operation: Operation, endpoint: AdbEndpoint) {
        val result = try {
            // registerCancellation stores the transport's cancel hook and calls it at once if a
            // cancel arrived before the hook existed.
            DeviceControlTransport.executeTarget(
                appContext,
                endpoint,
                "logcat -v threadtime",
                // Upper bound of six hours for a single logcat session.
                operationTimeoutMs = DeviceHostLogcatPolicy.MAX_STREAM_DURATION_MS,
                registerCancellation = { cancel ->
                    operation.cancelTransport.set(cancel)
                    if (operation.state.isCancelled()) cancel()
                },
            ) { session ->
                session.withStream("shell:logcat -v threadtime") { shellOutput ->
                    shellOutput.openInputStream().use { input ->
                        val buffer = ByteArray(DeviceHostLogcatPolicy.CHUNK_BYTES)
                        while (!operation.state.isCancelled()) {
                            // The buffer is reused for every read, so only the first read bytes
                            // are valid.
                            val read = input.read(buffer)
                            // A negative read is end of stream, which leads to an "eof" end if
                            // nothing else failed.
                            if (read < 0) break
                            if (read == 0) continue
                            // The state hands out sequence numbers; null stops the loop.
                            val sequence = operation.state.beginChunk() ?: break
                            // Only read bytes are encoded, so a 100-byte read becomes 136 base64
                            // characters whatever the buffer size.
                            operation.onChunk(
                                DeviceHostLogcatChunk(
                                    sequence,
                                    Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP),
                                ),
                            )
                            // Waits for acknowledge before the next read, so at most one chunk is
                            // unacknowledged. A wait that fails without a cancel is recorded as
                            // backpressure.
                            if (!operation.state.awaitAcknowledgement()) {
                                if (!operation.state.isCancelled()) {
                                    operation.localFailure.compareAndSet(
                                        null,
                                        LocalAdbSessionError(
                                            "stream_backpressure",
                                            "The renderer stopped consuming logcat output.",
                                        ),
                                    )
                                }
                                // The throw ends the stream through the catch below. The recorded
                                // local failure still takes precedence over the STREAM_FAILED
                                // result it produces.
                                throw InterruptedException("Logcat acknowledgement timed out")
                            }
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            // Any exception, including one thrown by onChunk, turns into a STREAM_FAILED result.
            Log.e(TAG, "Logcat worker failed", exception)
            AdbTargetTransportResult.Failure(AdbTransportFailure.STREAM_FAILED)
        }
        // The slot is cleared before onEnd, so the callback can start a new stream.
        active.compareAndSet(operation, null)
        // Branch order matters: a cancelled stream reports "cancelled" even if the transport
        // failed, and a local failure outranks the transport result.
        val end = when {
            operation.state.isCancelled() ->
                DeviceHostLogcatEnd.Finished("cancelled", operation.state.terminalSequence())
            operation.localFailure.get() != null ->
                DeviceHostLogcatEnd.Failed(
                    requireNotNull(operation.localFailure.get()),
                    operation.state.terminalSequence(),
                )
            result is AdbTargetTransportResult.Success ->
                DeviceHostLogcatEnd.Finished("eof", operation.state.terminalSequence())
            result is AdbTargetTransportResult.Failure ->
                DeviceHostLogcatEnd.Failed(
                    result.reason.toSessionError(),
                    operation.state.terminalSequence(),
                )
            else ->
                DeviceHostLogcatEnd.Failed(
                    LocalAdbSessionError("stream_failed", "The logcat stream failed."),
                    operation.state.terminalSequence(),
                )
        }
        // A failing callback is only logged, so the worker thread still ends normally.
        runCatching { operation.onEnd(end) }.onFailure { exception ->
            Log.w(TAG, "Could not deliver logcat completion", exception)
        }
    }

    /**
     * Maps each transport failure to a code and a message. The timeout message speaks of maximum
     * duration because run passes the stream duration cap as the operation timeout.
     */
    private fun AdbTransportFailure.toSessionError(): LocalAdbSessionError =
        LocalAdbSessionError(
            when (this) {
                AdbTransportFailure.IDENTITY_UNAVAILABLE -> "identity_unavailable"
                AdbTransportFailure.AUTHENTICATION_REJECTED -> "authentication_rejected"
                AdbTransportFailure.SHELL_PROOF_REJECTED -> "shell_proof_rejected"
                AdbTransportFailure.CONNECTION_FAILED -> "connection_failed"
                AdbTransportFailure.OPERATION_CAPACITY_EXHAUSTED -> "operation_capacity_exhausted"
                AdbTransportFailure.OPERATION_TIMED_OUT -> "operation_timed_out"
                AdbTransportFailure.STREAM_FAILED -> "stream_failed"
            },
            when (this) {
                AdbTransportFailure.IDENTITY_UNAVAILABLE -> "The app's Device Controls identity is unavailable."
                AdbTransportFailure.AUTHENTICATION_REJECTED -> "The headset rejected the app's ADB identity."
                AdbTransportFailure.SHELL_PROOF_REJECTED -> "The headset rejected the installer proof."
                AdbTransportFailure.CONNECTION_FAILED -> "The local ADB connection failed."
                AdbTransportFailure.OPERATION_CAPACITY_EXHAUSTED -> "The local ADB executor is temporarily busy."
                AdbTransportFailure.OPERATION_TIMED_OUT -> "The logcat stream reached its maximum duration."
                AdbTransportFailure.STREAM_FAILED -> "The logcat stream failed."
            },
        )

    /**
     * Per-stream state shared by the caller's threads and the worker, so the fields that change
     * later are atomic.
     */
    private class Operation(
        val sessionId: String,
        val operationId: String,
        val state: DeviceHostLogcatOperationState,
        val onChunk: (DeviceHostLogcatChunk) -> Unit,
        val onEnd: (DeviceHostLogcatEnd) -> Unit,
    ) {
        // Set by start after submit; null until then.
        val future = AtomicReference<Future<*>?>(null)
        // Set from the worker when the transport registers its cancel hook.
        val cancelTransport = AtomicReference<(() -> Unit)?>(null)
        // The first failure recorded is kept, since it is only set from null.
        val localFailure = AtomicReference<LocalAdbSessionError?>(null)
    }

    companion object {
        private const val TAG = "MelreDorLogcat"
    }
}
