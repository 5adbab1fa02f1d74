/*
 * Sealed set of outcomes for a local ADB session operation: each success kind wraps its own
 * result, a failure carries an error, and cancellation carries nothing.
 */
package quest.side.vr.devicecontrols

sealed class LocalAdbSessionResult {
    data class Exec(val result: LocalAdbExecResult) : LocalAdbSessionResult()
    data class Push(val result: LocalAdbPushResult) : LocalAdbSessionResult()
    data class Pull(val result: LocalAdbPullResult) : LocalAdbSessionResult()
    data class Restore(val status: LocalAdbSessionStatus) : LocalAdbSessionResult()
    data class Failure(val error: LocalAdbSessionError) : LocalAdbSessionResult()
    object Cancelled : LocalAdbSessionResult()
}
