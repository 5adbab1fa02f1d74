/*
 * Outcome of a target-side ADB operation: a typed value or one failure reason.
 */
package quest.side.vr.devicecontrols

internal sealed class AdbTargetTransportResult<out T> {
    data class Success<out T>(val value: T) : AdbTargetTransportResult<T>()
    data class Failure(val reason: AdbTransportFailure) : AdbTargetTransportResult<Nothing>()
}
