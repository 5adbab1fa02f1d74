/*
 * Runs Device Controls' local ADB work (shell commands, fixed commands, file push and pull, and
 * endpoint restore) one at a time on a single worker thread. Each public entry point validates its
 * input and passes a work lambda to submit. Submit registers the work under a random ticket id and
 * the caller's operation id, arms a deadline timer and queues it, and the callback receives the
 * result at most once. Every work lambda shares one cached authenticated endpoint: it recovers the
 * endpoint when absent, retries once after a connection failure, and clears it on identity or
 * connection failures so the next operation recovers again. Cancellation and timeout race with
 * completion through atomic state in QueuedOperation, which either removes a still-queued task or
 * interrupts the running thread.
 */
package quest.side.vr.devicecontrols

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import quest.side.vr.devicecontrols.recovery.AdbEndpoint
import quest.side.vr.devicecontrols.recovery.AdbRecoveryFailure
import quest.side.vr.devicecontrols.recovery.LocalAdbRecovery
import quest.side.vr.devicecontrols.recovery.LocalAdbRecoveryResult

/** Process-wide single-stream local ADB authority for Device Controls. */
internal object LocalAdbSessionManager {
    private const val TAG = "LocalAdbSessionManager"
    /**
     * Settings.Global key read by status; only the value 1 counts as enabled.
     */
    private const val WIRELESS_DEBUGGING_SETTING = "adb_wifi_enabled"
    /**
     * Inclusive bounds checked by validateOperation for every operation kind, including restore
     * and transfers, not just exec.
     */
    private const val MIN_EXEC_TIMEOUT_MS = 1_000L
    private const val MAX_EXEC_TIMEOUT_MS = 300_000L
    const val DEFAULT_EXEC_TIMEOUT_MS = 30_000L
    const val DEFAULT_RESTORE_TIMEOUT_MS = 45_000L
    /**
     * Caller ids longer than this many characters are rejected before anything is queued.
     */
    private const val MAX_OPERATION_ID_LENGTH = 128
    /**
     * Capacity of the waiting queue; with one worker thread, at most this many operations wait
     * behind the one that is running, and the next submit gets queue_full.
     */
    private const val MAX_QUEUED_OPERATIONS = 64

    /**
     * Cached endpoint shared by all operations; null means the next command or transfer must run
     * recovery first. Set only through publishRecovery and invalidate.
     */
    private val endpoint = AtomicReference<AdbEndpoint?>(null)
    /**
     * Last failure code reported by status; cleared by a successful recovery or a successful
     * command or transfer.
     */
    private val statusReason = AtomicReference<String?>(null)
    /**
     * Keyed by the internal UUID carried in the ticket, so cancel(ticket) can find queued or
     * running work.
     */
    private val allOperations = ConcurrentHashMap<String, QueuedOperation>()
    /**
     * Keyed by the caller's operationId; putIfAbsent here is what rejects a second active
     * operation with the same id.
     */
    private val publicOperations = ConcurrentHashMap<String, QueuedOperation>()

    /**
     * One core and one maximum thread with a bounded queue and AbortPolicy, so execute throws
     * RejectedExecutionException once the 64 slots are full instead of growing the pool or running
     * on the caller.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(MAX_QUEUED_OPERATIONS),
        ThreadFactory { runnable -> Thread(runnable, "MelreDorLocalAdbSession").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * Separate single thread that fires per-operation deadlines, so a timeout can fire while the
     * worker is blocked or the operation is still waiting in the queue.
     */
    private val deadlineExecutor = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
        Thread(runnable, "MelreDorLocalAdbDeadline").apply { isDaemon = true }
    }).apply {
        // Cancelled timers are dropped from the scheduler queue at once; otherwise each finished
        // operation would leave its timer queued until it expired, for up to 300 s.
        removeOnCancelPolicy = true
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
    }

    /**
     * Reads only local state and never contacts the headset, so it can be called from any thread.
     * The missing permission wins over any cached reason, and ready needs both the permission and
     * a cached endpoint.
     */
    fun status(context: Context): LocalAdbSessionStatus {
        val appContext = context.applicationContext
        val permissionGranted = appContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
        // A settings read that throws is reported as wireless debugging being off rather than
        // failing the status call.
        val wirelessDebuggingEnabled = runCatching {
            Settings.Global.getInt(appContext.contentResolver, WIRELESS_DEBUGGING_SETTING, 0) == 1
        }.getOrDefault(false)
        return LocalAdbSessionStatus(
            ready = permissionGranted && endpoint.get() != null,
            setupPermission = permissionGranted,
            wirelessDebugging = wirelessDebuggingEnabled,
            reason = if (permissionGranted) statusReason.get() else "setup_required"
        )
    }

    /**
     * May return null, or an endpoint that a concurrent operation is about to invalidate; callers
     * get no queue ordering from this read.
     */
    fun currentEndpointForStream(): AdbEndpoint? = endpoint.get()

    /**
     * Always runs the foreground-restore recovery, even when an endpoint is cached, and replaces
     * the cache with its outcome. Recovery failures still produce a Restore result; the failure
     * shows only in the embedded status reason.
     */
    fun restore(
        context: Context,
        operationId: String,
        timeoutMs: Long,
        callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit
    ): LocalAdbSubmission {
        validateOperation(operationId, timeoutMs)?.let { return it }
        val appContext = context.applicationContext
        return submit(operationId, timeoutMs, callback) { deadline ->
            val remainingMs = deadline.remainingMs() ?: return@submit timedOut()
            val result = runBlocking {
                LocalAdbRecovery.recoverFromForegroundRestore(appContext, remainingMs)
            }
            // An interrupt from cancel or timeout during recovery surfaces here as
            // InterruptedException, and run maps it to Cancelled or timed out instead of
            // publishing a result.
            throwIfInterrupted()
            publishRecovery(result)
            LocalAdbSessionResult.Restore(status(appContext))
        }
    }

    /**
     * Framing happens on the caller's thread, so a malformed command is rejected synchronously
     * with no ticket and never takes a queue slot.
     */
    fun execute(
        context: Context,
        operationId: String,
        command: List<String>,
        timeoutMs: Long,
        allowWirelessDebuggingRequest: Boolean = true,
        callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit
    ): LocalAdbSubmission {
        validateOperation(operationId, timeoutMs)?.let { return it }
        val framed = try {
            DeviceHostShellCommand.build(command)
        } catch (exception: IllegalArgumentException) {
            return rejected("invalid_request", exception.message ?: "Invalid command")
        }
        val appContext = context.applicationContext
        return submit(operationId, timeoutMs, callback) { deadline ->
            executeBlocking(
                appContext,
                operationId,
                framed,
                deadline,
                allowWirelessDebuggingRequest = allowWirelessDebuggingRequest
            )
        }
    }

    /**
     * Execute a fixed, trusted command through the same queue, timeout
     * lifecycle and authenticated endpoint used by Device Controls commands.
     * Its output is returned as-is, without shell framing.
     */
    fun executeTrusted(
        context: Context,
        operationId: String,
        command: AdbShellCommand,
        timeoutMs: Long,
        callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit
    ): LocalAdbSubmission {
        // Unlike execute, no framing step runs here: the command goes to the transport directly,
        // and executeBlocking reports its raw output with empty stderr and exit code 0.
        validateOperation(operationId, timeoutMs)?.let { return it }
        val appContext = context.applicationContext
        return submit(operationId, timeoutMs, callback) { deadline ->
            executeBlocking(
                appContext,
                operationId,
                framed = null,
                deadline,
                trustedCommand = command
            )
        }
    }

    /**
     * onProgress is passed through to the sync push and runs on the worker thread; the callback
     * receives a Push result carrying the byte count from the transfer.
     */
    fun push(
        context: Context,
        operationId: String,
        source: File,
        remotePath: String,
        mode: Int,
        mtimeSeconds: Long,
        timeoutMs: Long,
        onProgress: (Long, Long) -> Unit,
        callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit
    ): LocalAdbSubmission {
        validateOperation(operationId, timeoutMs)?.let { return it }
        // Uploads are limited to 8 GiB.
        if (!source.isFile || source.length() > DeviceHostAdbSync.MAX_TRANSFER_BYTES) {
            // The staging file is checked only at submission; the transfer itself reads it later
            // on the worker thread.
            return rejected("invalid_request", "Upload staging file is unavailable or too large.")
        }
        val appContext = context.applicationContext
        return submit(operationId, timeoutMs, callback) { deadline ->
            when (
                val execution = executeBinaryBlocking(
                    appContext,
                    deadline,
                    "push $remotePath"
                ) { session ->
                    DeviceHostAdbSync.push(
                        session,
                        source,
                        remotePath,
                        mode,
                        mtimeSeconds,
                        onProgress
                    )
                }
            ) {
                is BinaryExecution.Success -> {
                    LocalAdbSessionResult.Push(
                        LocalAdbPushResult(operationId, execution.value.bytesTransferred)
                    )
                }
                is BinaryExecution.Failure -> execution.result
            }
        }
    }

    /**
     * onProgress receives a nullable total, which lets the sync pull report progress without a
     * known size. The destination file is not checked before queueing.
     */
    fun pull(
        context: Context,
        operationId: String,
        destination: File,
        remotePath: String,
        timeoutMs: Long,
        onProgress: (Long, Long?) -> Unit,
        callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit
    ): LocalAdbSubmission {
        validateOperation(operationId, timeoutMs)?.let { return it }
        val appContext = context.applicationContext
        return submit(operationId, timeoutMs, callback) { deadline ->
            when(val execution= executeBinaryBlocking(
                appContext,
                deadline,
                "pull $remotePath"
            ) { session ->
                DeviceHostAdbSync.pull(session, destination, remotePath, onProgress)
            }){
                is BinaryExecution.Success -> {
                    LocalAdbSessionResult.Pull(
                        LocalAdbPullResult(operationId, execution.value.bytesTransferred)
                    )
                }
                is BinaryExecution.Failure -> execution.result
            }
        }
    }

    /**
     * Returns false for an unknown ticket, or for one whose operation has already finished and
     * left the map.
     */
    fun cancel(ticket: LocalAdbOperationTicket): Boolean {
        val operation = allOperations[ticket.id] ?: return false
        return cancel(operation)
    }

    /**
     * Body of both execute and executeTrusted on the worker thread: exactly one of framed and
     * trustedCommand selects the transport call. It checks the permission, makes sure an endpoint
     * exists, runs the command, and on CONNECTION_FAILED recovers and retries exactly once. Each
     * step first takes the time left on the deadline, so recovery and retry together cannot
     * outlast the caller's timeout.
     */
    private fun executeBlocking(
        context: Context,
        operationId: String,
        framed: DeviceHostShellCommand.Framed?,
        deadline: DeviceHostOperationDeadline,
        trustedCommand: AdbShellCommand? = null,
        allowWirelessDebuggingRequest: Boolean = true
    ): LocalAdbSessionResult {
        // Checked on every run, not just at submit, so a revoked permission also clears the cached
        // endpoint.
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            invalidate("setup_required")
            return LocalAdbSessionResult.Failure(
                LocalAdbSessionError(
                    "setup_required",
                    "Device Controls has not been provisioned for this app installation."
                )
            )
        }

        // Local copy so the whole command uses one endpoint even if another thread sets the shared
        // reference meanwhile.
        var currentEndpoint = endpoint.get()
        if (currentEndpoint == null) {
            val remainingMs = deadline.remainingMs() ?: return timedOut()
            val recovery = runBlocking {
                LocalAdbRecovery.recover(
                    context,
                    remainingMs,
                    allowWirelessDebuggingRequest
                )
            }
            throwIfInterrupted()
            publishRecovery(recovery)
            // Any non-Ready outcome ends the operation with its mapped error; publishRecovery has
            // already recorded its reason for status.
            if (recovery !is LocalAdbRecoveryResult.Ready) {
                return LocalAdbSessionResult.Failure(recovery.toSessionError())
            }
            currentEndpoint = recovery.endpoint
        }

        val transportTimeoutMs = deadline.remainingMs() ?: return timedOut()
        var transport = if (trustedCommand != null) {
            DeviceControlTransport.execute(
                context,
                currentEndpoint,
                trustedCommand,
                operationTimeoutMs = transportTimeoutMs
            )
        } else {
            DeviceControlTransport.execute(
                context,
                currentEndpoint,
                requireNotNull(framed).transportCommand,
                operationTimeoutMs = transportTimeoutMs
            )
        }
        throwIfInterrupted()
        // Only a connection failure earns a retry. Identity, authentication and proof rejections
        // fail straight away, because a fresh endpoint would not change the answer.
        if (
            transport is AdbTransportResult.Failure &&
            transport.reason == AdbTransportFailure.CONNECTION_FAILED
        ) {
            // Clears the cache before recovering, so a recovery that throws or is interrupted
            // still leaves the next operation to recover again.
            invalidate(transport.reason.errorCode())
            val recoveryTimeoutMs = deadline.remainingMs() ?: return timedOut()
            val recovery = runBlocking {
                LocalAdbRecovery.recover(
                    context,
                    recoveryTimeoutMs,
                    allowWirelessDebuggingRequest
                )
            }
            throwIfInterrupted()
            publishRecovery(recovery)
            if (recovery !is LocalAdbRecoveryResult.Ready) {
                return LocalAdbSessionResult.Failure(recovery.toSessionError())
            }
            // Example: with a 30 000 ms timeout, if the first attempt and recovery used 29 000 ms,
            // the retry gets about 1 000 ms; if the deadline has passed, remainingMs is null and
            // the result is timed out.
            val retryTimeoutMs = deadline.remainingMs() ?: return timedOut()
            transport = if (trustedCommand != null) {
                DeviceControlTransport.execute(
                    context,
                    recovery.endpoint,
                    trustedCommand,
                    operationTimeoutMs = retryTimeoutMs
                )
            } else {
                DeviceControlTransport.execute(
                    context,
                    recovery.endpoint,
                    requireNotNull(framed).transportCommand,
                    operationTimeoutMs = retryTimeoutMs
                )
            }
            throwIfInterrupted()
        }

        return when (transport) {
            is AdbTransportResult.Success -> if (trustedCommand != null) {
                statusReason.set(null)
                LocalAdbSessionResult.Exec(
                    LocalAdbExecResult(
                        operationId = operationId,
                        stdout = transport.output,
                        stderr = "",
                        exitCode = 0
                    )
                )
            } else {
                // Splits the framed transport output into stdout, stderr and exit code; null means
                // the framing markers were incomplete.
                val shell = DeviceHostShellCommand.parse(
                    requireNotNull(framed),
                    transport.output
                )
                // A protocol error leaves both the cached endpoint and statusReason unchanged,
                // since the connection itself worked.
                if (shell == null) {
                    LocalAdbSessionResult.Failure(
                        LocalAdbSessionError(
                            "shell_protocol_error",
                            "The headset returned an incomplete shell response."
                        )
                    )
                } else {
                    statusReason.set(null)
                    LocalAdbSessionResult.Exec(
                        LocalAdbExecResult(
                            operationId = operationId,
                            stdout = shell.stdout,
                            stderr = shell.stderr,
                            exitCode = shell.exitCode
                        )
                    )
                }
            }
            is AdbTransportResult.Failure -> {
                // Timeouts, busy executors and stream failures keep the endpoint cached; only the
                // identity and connection failures listed below force recovery on the next
                // operation.
                if (transport.reason in INVALIDATING_TRANSPORT_FAILURES) {
                    invalidate(transport.reason.errorCode())
                }
                LocalAdbSessionResult.Failure(transport.reason.toSessionError())
            }
        }
    }

    /**
     * Run a binary transfer target on the same authenticated endpoint used by
     * one-shot commands, recovering once if the connection fails.
     */
    internal fun <T> executeBinaryBlocking(
        context: Context,
        deadline: DeviceHostOperationDeadline,
        label: String,
        target: (AuthenticatedAdbSession) -> T
    ): BinaryExecution<T> {
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            invalidate("setup_required")
            return BinaryExecution.Failure(LocalAdbSessionResult.Failure(
                LocalAdbSessionError(
                    "setup_required",
                    "Device Controls has not been provisioned for this app installation."
                )
            ))
        }

        var currentEndpoint = endpoint.get()
        if (currentEndpoint == null) {
            val remainingMs = deadline.remainingMs()
                ?: return BinaryExecution.Failure(timedOut())
            val recovery = runBlocking { LocalAdbRecovery.recover(context, remainingMs) }
            throwIfInterrupted()
            publishRecovery(recovery)
            if (recovery !is LocalAdbRecoveryResult.Ready) {
                return BinaryExecution.Failure(
                    LocalAdbSessionResult.Failure(recovery.toSessionError())
                )
            }
            currentEndpoint = recovery.endpoint
        }

        // Takes the remaining time per attempt; an expired deadline becomes an OPERATION_TIMED_OUT
        // failure, which keeps the cached endpoint.
        fun runTarget(endpoint: AdbEndpoint): AdbTargetTransportResult<T> {
            val timeoutMs = deadline.remainingMs()
                ?: return AdbTargetTransportResult.Failure(AdbTransportFailure.OPERATION_TIMED_OUT)
            return DeviceControlTransport.executeTarget(
                context = context,
                endpoint = endpoint,
                label = label,
                operationTimeoutMs = timeoutMs,
                target = target
            )
        }

        var transport = runTarget(currentEndpoint)
        throwIfInterrupted()
        if (
            transport is AdbTargetTransportResult.Failure &&
            transport.reason == AdbTransportFailure.CONNECTION_FAILED
        ) {
            // The target may already have sent part of the data when the connection fails; the
            // retry runs the whole target again on the recovered endpoint.
            invalidate(transport.reason.errorCode())
            val remainingMs = deadline.remainingMs()
                ?: return BinaryExecution.Failure(timedOut())
            val recovery = runBlocking { LocalAdbRecovery.recover(context, remainingMs) }
            throwIfInterrupted()
            publishRecovery(recovery)
            if (recovery !is LocalAdbRecoveryResult.Ready) {
                return BinaryExecution.Failure(
                    LocalAdbSessionResult.Failure(recovery.toSessionError())
                )
            }
            transport = runTarget(recovery.endpoint)
            throwIfInterrupted()
        }

        return when (transport) {
            is AdbTargetTransportResult.Success -> {
                statusReason.set(null)
                BinaryExecution.Success(transport.value)
            }
            is AdbTargetTransportResult.Failure -> {
                if (transport.reason in INVALIDATING_TRANSPORT_FAILURES) {
                    invalidate(transport.reason.errorCode())
                }
                BinaryExecution.Failure(LocalAdbSessionResult.Failure(transport.reason.toSessionError()))
            }
        }
    }

    /**
     * Order matters: the public id is claimed first so a duplicate registers nothing, then the
     * operation is made cancellable, then its timer starts, and only then is it queued. Starting
     * the deadline here means queue wait counts against timeoutMs.
     */
    private fun submit(
        publicOperationId: String,
        timeoutMs: Long,
        callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit,
        work: (DeviceHostOperationDeadline) -> LocalAdbSessionResult
    ): LocalAdbSubmission {
        // The ticket uses a fresh UUID rather than the caller's id, so cancel can only reach an
        // operation whose ticket the caller was given.
        val internalOperationId = UUID.randomUUID().toString()
        val ticket = LocalAdbOperationTicket(internalOperationId)
        val deadline = DeviceHostOperationDeadline.start(timeoutMs)
        val operation = QueuedOperation(
            internalId = internalOperationId,
            ticket = ticket,
            publicOperationId = publicOperationId,
            deadline = deadline,
            work = work,
            callback = callback
        )
        if (publicOperations.putIfAbsent(publicOperationId, operation) != null) {
            return rejected("duplicate_operation", "An operation with this operationId is already active.")
        }
        allOperations[internalOperationId] = operation
        // Armed before queueing, so an operation stuck behind others can still time out and be
        // removed from the queue by stopOrFinish.
        operation.armTimeout(timeoutMs)
        return try {
            executor.execute(operation)
            LocalAdbSubmission.Accepted(ticket)
        } catch (exception: RejectedExecutionException) {
            // The rejected operation leaves both maps and its timer is cancelled; the callback is
            // never called for it.
            operation.rejectBeforeStart()
            rejected("queue_full", "Too many DeviceHost operations are waiting.")
        }
    }

    private fun cancel(operation: QueuedOperation): Boolean = operation.cancel()

    /**
     * Example: operationId "a" with timeoutMs 500 fails the range check; an id of 129 characters,
     * or of only spaces, fails the first check.
     */
    private fun validateOperation(operationId: String, timeoutMs: Long): LocalAdbSubmission.Rejected? = when {
        operationId.isBlank() || operationId.length > MAX_OPERATION_ID_LENGTH ->
            rejected("invalid_request", "operationId must be a non-empty, bounded string")
        timeoutMs !in MIN_EXEC_TIMEOUT_MS..MAX_EXEC_TIMEOUT_MS ->
            rejected("invalid_request", "timeoutMs must be between $MIN_EXEC_TIMEOUT_MS and $MAX_EXEC_TIMEOUT_MS")
        else -> null
    }

    internal fun timedOut(): LocalAdbSessionResult.Failure = LocalAdbSessionResult.Failure(
        LocalAdbSessionError("operation_timed_out", "The DeviceHost operation timed out.")
    )

    /** Keep interruption distinct from an ordinary recovery/transport failure. */
    internal fun throwIfInterrupted() {
        // Checks the flag without clearing it; run's finally block clears it after the worker
        // stops.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    /**
     * Ready replaces the cached endpoint; any other outcome clears it and records its reason code
     * for status.
     */
    internal fun publishRecovery(result: LocalAdbRecoveryResult) {
        if (result is LocalAdbRecoveryResult.Ready) {
            endpoint.set(result.endpoint)
            statusReason.set(null)
        } else {
            endpoint.set(null)
            statusReason.set(result.reasonCode())
        }
    }

    /**
     * Drops the cached endpoint so the next operation runs recovery, and records why for status.
     */
    private fun invalidate(reason: String) {
        endpoint.set(null)
        statusReason.set(reason)
    }

    /**
     * Callers test for Ready before calling this; reaching the Ready branch throws
     * IllegalStateException.
     */
    private fun LocalAdbRecoveryResult.toSessionError(): LocalAdbSessionError = when (this) {
        is LocalAdbRecoveryResult.Ready -> error("Ready recovery is not an error")
        LocalAdbRecoveryResult.PermissionMissing -> LocalAdbSessionError(
            "setup_required",
            "Device Controls has not been provisioned for this app installation."
        )
        LocalAdbRecoveryResult.WifiUnavailable -> LocalAdbSessionError(
            "wifi_unavailable",
            "Wi-Fi is unavailable on the headset."
        )
        LocalAdbRecoveryResult.ApprovalRequired -> LocalAdbSessionError(
            "approval_required",
            "Approve the Device Controls request in the headset, then try again."
        )
        LocalAdbRecoveryResult.AuthenticationRequired -> LocalAdbSessionError(
            "authentication_required",
            "The headset no longer trusts this app's Device Controls identity."
        )
        is LocalAdbRecoveryResult.Failed -> reason.toSessionError()
    }

    /**
     * Same codes as toSessionError; Ready maps to an empty code only to keep the when exhaustive,
     * since publishRecovery never calls this for Ready.
     */
    private fun LocalAdbRecoveryResult.reasonCode(): String = when (this) {
        is LocalAdbRecoveryResult.Ready -> ""
        LocalAdbRecoveryResult.PermissionMissing -> "setup_required"
        LocalAdbRecoveryResult.WifiUnavailable -> "wifi_unavailable"
        LocalAdbRecoveryResult.ApprovalRequired -> "approval_required"
        LocalAdbRecoveryResult.AuthenticationRequired -> "authentication_required"
        is LocalAdbRecoveryResult.Failed -> reason.errorCode()
    }

    private fun AdbRecoveryFailure.toSessionError(): LocalAdbSessionError = LocalAdbSessionError(
        errorCode(),
        when (this) {
        AdbRecoveryFailure.WIRELESS_DEBUGGING_REQUEST_REJECTED ->
            "Wireless debugging could not be enabled."
        AdbRecoveryFailure.TLS_PORT_UNAVAILABLE,
        AdbRecoveryFailure.TLS_ENDPOINT_UNAVAILABLE ->
            "The headset's local ADB service could not be found."
        AdbRecoveryFailure.IDENTITY_UNAVAILABLE ->
            "The app's Device Controls identity is unavailable."
        AdbRecoveryFailure.SHELL_PROOF_FAILED ->
            "The local ADB endpoint did not accept the installer proof."
        AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED ->
            "The local ADB executor is temporarily busy."
        AdbRecoveryFailure.OPERATION_TIMED_OUT ->
            "The local ADB recovery operation timed out."
        AdbRecoveryFailure.TRANSPORT_FAILED ->
            "The app could not connect to the headset's local ADB service."
        }
    )

    /**
     * Example: TLS_PORT_UNAVAILABLE becomes "tls_port_unavailable".
     */
    private fun AdbRecoveryFailure.errorCode(): String = name.lowercase()

    private fun AdbTransportFailure.toSessionError(): LocalAdbSessionError = LocalAdbSessionError(
        errorCode(),
        when (this) {
        AdbTransportFailure.IDENTITY_UNAVAILABLE ->
            "The app's Device Controls identity is unavailable."
        AdbTransportFailure.AUTHENTICATION_REJECTED ->
            "The headset rejected the app's ADB identity."
        AdbTransportFailure.SHELL_PROOF_REJECTED ->
            "The headset rejected the installer proof."
        AdbTransportFailure.CONNECTION_FAILED ->
            "The local ADB connection failed."
        AdbTransportFailure.OPERATION_CAPACITY_EXHAUSTED ->
            "The local ADB executor is temporarily busy."
        AdbTransportFailure.OPERATION_TIMED_OUT ->
            "The ADB operation timed out."
        AdbTransportFailure.STREAM_FAILED ->
            "The ADB operation did not complete cleanly."
        }
    )

    /**
     * Spelled out per constant, so each code stays fixed even if a constant is renamed.
     */
    private fun AdbTransportFailure.errorCode(): String = when (this) {
        AdbTransportFailure.IDENTITY_UNAVAILABLE -> "identity_unavailable"
        AdbTransportFailure.AUTHENTICATION_REJECTED -> "authentication_rejected"
        AdbTransportFailure.SHELL_PROOF_REJECTED -> "shell_proof_rejected"
        AdbTransportFailure.CONNECTION_FAILED -> "connection_failed"
        AdbTransportFailure.OPERATION_CAPACITY_EXHAUSTED -> "operation_capacity_exhausted"
        AdbTransportFailure.OPERATION_TIMED_OUT -> "operation_timed_out"
        AdbTransportFailure.STREAM_FAILED -> "stream_failed"
    }

    private fun rejected(code: String, message: String): LocalAdbSubmission.Rejected =
        LocalAdbSubmission.Rejected(LocalAdbSessionError(code, message))

    /**
     * Failures that clear the cached endpoint. CONNECTION_FAILED is also what triggers the single
     * recovery and retry.
     */
    private val INVALIDATING_TRANSPORT_FAILURES = setOf(
        AdbTransportFailure.IDENTITY_UNAVAILABLE,
        AdbTransportFailure.AUTHENTICATION_REJECTED,
        AdbTransportFailure.SHELL_PROOF_REJECTED,
        AdbTransportFailure.CONNECTION_FAILED
    )

    /** Result of a binary transfer execution. */
    internal sealed class BinaryExecution<out T> {
        // Failure extends BinaryExecution of Nothing, so through the out variance one Failure
        // value fits any T.
        data class Success<T>(val value: T) : BinaryExecution<T>()
        data class Failure(val result: LocalAdbSessionResult.Failure) : BinaryExecution<Nothing>()
    }

    /**
     * Runnable the worker executes, and the handle cancel and the timer act on. endState moves
     * from ACTIVE at most once and decides which result wins. completed guards the cleanup and
     * callback so they run at most once. runningThread lets another thread interrupt the worker.
     */
    private class QueuedOperation(
        private val internalId: String,
        private val ticket: LocalAdbOperationTicket,
        private val publicOperationId: String,
        private val deadline: DeviceHostOperationDeadline,
        private val work: (DeviceHostOperationDeadline) -> LocalAdbSessionResult,
        private val callback: (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit
    ) : Runnable {
        /**
         * COMPLETED means the work's own result won; CANCELLED and TIMED_OUT mean an outside stop
         * won, whatever the work returns.
         */
        private enum class EndState { ACTIVE, CANCELLED, TIMED_OUT, COMPLETED }

        private val endState = AtomicReference(EndState.ACTIVE)
        private val runningThread = AtomicReference<Thread?>(null)
        private val timeoutFuture = AtomicReference<ScheduledFuture<*>?>(null)
        /**
         * Set once the callback and map cleanup have run, or once a rejected submit has cleaned
         * up; timeout treats it as finished.
         */
        private val completed = AtomicBoolean(false)

        fun armTimeout(timeoutMs: Long) {
            val future = deadlineExecutor.schedule(
                Runnable { timeout() },
                timeoutMs,
                TimeUnit.MILLISECONDS
            )
            // If a timer is already stored, the new one is cancelled so that only one timer stays
            // live for this operation.
            if (!timeoutFuture.compareAndSet(null, future)) future.cancel(false)
            // If the operation finished while the timer was being scheduled, finish found no
            // future to cancel, so the new timer is cancelled here.
            if (completed.get()) timeoutFuture.getAndSet(null)?.cancel(false)
        }

        fun cancel(): Boolean {
            // Fails once a timeout, an earlier cancel or normal completion has claimed the state;
            // the caller then gets false.
            if (!endState.compareAndSet(EndState.ACTIVE, EndState.CANCELLED)) return false
            stopOrFinish(LocalAdbSessionResult.Cancelled)
            return true
        }

        /**
         * Sets completed first so that a timer which fires meanwhile does nothing.
         */
        fun rejectBeforeStart() {
            completed.set(true)
            timeoutFuture.getAndSet(null)?.cancel(false)
            allOperations.remove(internalId, this)
            publicOperations.remove(publicOperationId, this)
        }

        private fun timeout() {
            // completed is checked first so a timer that fires after finish or rejectBeforeStart
            // does nothing.
            if (!completed.get() && endState.compareAndSet(EndState.ACTIVE, EndState.TIMED_OUT)) {
                stopOrFinish(timedOut())
            }
        }

        private fun stopOrFinish(result: LocalAdbSessionResult) {
            // remove succeeds only while the operation is still queued, and then run never
            // executes, so the result must be delivered here. Otherwise the worker is interrupted
            // if it has published its thread. The check after runningThread.set covers the gap
            // before that. The interrupt holds the lock that run clears runningThread under.
            if (executor.remove(this)) finish(result) else synchronized(this) { runningThread.get()?.interrupt() }
        }

        override fun run() {
            // Covers an operation cancelled or timed out after it was queued but not removed in
            // time; a COMPLETED state here ends in finish returning without calling back again.
            terminalResult()?.let { early ->
                finish(early)
                return
            }
            // Published before running work so stopOrFinish can interrupt this thread.
            runningThread.set(Thread.currentThread())
            // If state changed between its check and publishing this worker
            // thread, do not wait for the old hard timeout before stopping it.
            if (endState.get() != EndState.ACTIVE) Thread.currentThread().interrupt()
            // An expired deadline skips the work and reports timed out.
            val workerResult = try {
                deadline.remainingMs()?.let {
                    work(deadline)
                } ?: timedOut()
            } catch (error: InterruptedException) {
                // An interrupt from cancel or timeout maps to that terminal result; an interrupt
                // with ACTIVE state is reported as a separate failure.
                terminalResult() ?: run {
                    Log.e(TAG, "Local ADB operation was interrupted", error)
                    LocalAdbSessionResult.Failure(
                        LocalAdbSessionError(
                            "operation_interrupted",
                            "The DeviceHost operation was interrupted."
                        )
                    )
                }
            } catch (error: Exception) {
                // Any other exception, including requireNotNull or the Ready error, becomes
                // internal_error, and the worker thread survives to run later operations.
                Log.e(TAG, "Local ADB operation failed", error)
                LocalAdbSessionResult.Failure(
                    LocalAdbSessionError("internal_error", "The DeviceHost operation failed.")
                )
            } finally {
                // runningThread is cleared, under the lock that stopOrFinish interrupts under,
                // before the interrupt flag. An interrupt that lands before the clear is then
                // discarded rather than carried into the next operation on this single pool thread.
                synchronized(this) { runningThread.set(null) }
                Thread.interrupted()
            }
            // A cancel or timeout that won while the work ran replaces the worker's result.
            finish(terminalResult() ?: workerResult)
        }

        /**
         * Maps a state claimed from outside the worker to the result the callback must get; ACTIVE
         * returns null so the worker's own result is used.
         */
        private fun terminalResult(): LocalAdbSessionResult? = when (endState.get()) {
            EndState.ACTIVE -> null
            EndState.CANCELLED -> LocalAdbSessionResult.Cancelled
            EndState.TIMED_OUT -> timedOut()
            EndState.COMPLETED -> LocalAdbSessionResult.Cancelled
        }

        /**
         * May run on the worker thread, the deadline thread or a thread calling cancel, and the
         * callback runs on that thread. The loop retries only when its CAS from ACTIVE loses a
         * race, then re-reads the state that won.
         */
        private fun finish(result: LocalAdbSessionResult) {
            var final = result
            while (true) {
                when (endState.get()) {
                    EndState.ACTIVE -> {
                        if (endState.compareAndSet(EndState.ACTIVE, EndState.COMPLETED)) break
                    }
                    EndState.CANCELLED -> {
                        final = LocalAdbSessionResult.Cancelled
                        break
                    }
                    EndState.TIMED_OUT -> {
                        final = timedOut()
                        break
                    }
                    EndState.COMPLETED -> return
                }
            }
            // cancel and the timer can both reach finish for one operation; this CAS lets only the
            // first clean up and call back.
            if (!completed.compareAndSet(false, true)) return
            timeoutFuture.getAndSet(null)?.cancel(false)
            // Removes by key and value, so a later operation that reused the same public id after
            // this one ended is not removed.
            allOperations.remove(internalId, this)
            publicOperations.remove(publicOperationId, this)
            // A throwing callback is logged and swallowed so it cannot kill the worker thread or
            // the deadline thread.
            try {
                callback(ticket, final)
            } catch (error: Throwable) {
                Log.e(TAG, "Local ADB completion callback failed", error)
            }
        }
    }
}
