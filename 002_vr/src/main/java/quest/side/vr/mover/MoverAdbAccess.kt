/*
 * Wraps the callback-based local ADB session manager in suspend functions. prepare restores a
 * session and execute runs one shell command. Both go through await, which submits the operation
 * under a fresh "mover-" id and suspends until its callback delivers a result. It cancels the
 * ticket if the coroutine is cancelled and turns a rejected submission into a Failure result.
 * Results are reduced to small Ready/Failed or Success/Failed types, with moverFailureMessage
 * giving the text.
 */
package quest.side.vr.mover

import android.content.Context
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import quest.side.vr.devicecontrols.AdbShellCommand
import quest.side.vr.devicecontrols.LocalAdbOperationTicket
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.LocalAdbSessionResult
import quest.side.vr.devicecontrols.LocalAdbSubmission

class MoverAdbAccess(context: Context) {
    private val applicationContext = context.applicationContext

    suspend fun prepare(): MoverAdbPrepareResult {
        val result = await { ticketId, completion ->
            LocalAdbSessionManager.restore(
                context = applicationContext,
                operationId = ticketId,
                timeoutMs = 45_000L,
                callback = completion,
            )
        }
        // Only a Restore result whose status is ready counts. Any other result, including a
        // Failure from a rejected submission, becomes Failed.
        return if (result is LocalAdbSessionResult.Restore && result.status.ready) {
            MoverAdbPrepareResult.Ready
        } else {
            MoverAdbPrepareResult.Failed(moverFailureMessage(result))
        }
    }

    suspend fun execute(command: AdbShellCommand, operationTimeoutMs: Long? = null): MoverAdbResult {
        val result = await { ticketId, completion ->
            LocalAdbSessionManager.executeTrusted(
                context = applicationContext,
                operationId = ticketId,
                command = command,
                timeoutMs = operationTimeoutMs ?: 12_000L,
                callback = completion,
            )
        }
        // A command that ran but exited nonzero is still an Exec result. It gets the generic
        // message from moverFailureMessage, and its stdout is dropped.
        return if (result is LocalAdbSessionResult.Exec && result.result.exitCode == 0) {
            MoverAdbResult.Success(result.result.stdout)
        } else MoverAdbResult.Failed(moverFailureMessage(result))
    }

    private suspend fun await(
        submit: (String, (LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit) -> LocalAdbSubmission,
    ): LocalAdbSessionResult = suspendCancellableCoroutine { continuation ->
        val submission = submit("mover-${UUID.randomUUID()}") { _, result ->
            if (continuation.isActive) continuation.resume(result)
        }
        when (submission) {
            is LocalAdbSubmission.Accepted -> continuation.invokeOnCancellation {
                LocalAdbSessionManager.cancel(submission.ticket)
            }
            is LocalAdbSubmission.Rejected -> continuation.resume(
                LocalAdbSessionResult.Failure(submission.error),
            )
        }
    }

    fun clear() = Unit
}

/**
 * Failure gives its error message, and Restore gives its status reason or a fallback when that is
 * null. Anything else, such as an Exec with a nonzero exit code, gets a generic sentence.
 */
fun moverFailureMessage(result: LocalAdbSessionResult): String = when (result) {
    is LocalAdbSessionResult.Failure -> result.error.message
    is LocalAdbSessionResult.Restore -> result.status.reason ?: "Device Controls is not ready."
    else -> "Mover's headset command did not complete."
}
