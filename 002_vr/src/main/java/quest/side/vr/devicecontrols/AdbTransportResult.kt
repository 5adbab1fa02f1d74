/*
 * Outcome of a shell command: its text output or a failure reason.
 */
package quest.side.vr.devicecontrols

internal sealed class AdbTransportResult {
    data class Success(val output: String) : AdbTransportResult()
    data class Failure(val reason: AdbTransportFailure) : AdbTransportResult()
}
