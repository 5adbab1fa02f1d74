/*
 * Reasons an ADB operation can fail, shared by both transport result types.
 */
package quest.side.vr.devicecontrols

internal enum class AdbTransportFailure {
    IDENTITY_UNAVAILABLE,
    AUTHENTICATION_REJECTED,
    SHELL_PROOF_REJECTED,
    CONNECTION_FAILED,
    OPERATION_CAPACITY_EXHAUSTED,
    OPERATION_TIMED_OUT,
    STREAM_FAILED,
}
