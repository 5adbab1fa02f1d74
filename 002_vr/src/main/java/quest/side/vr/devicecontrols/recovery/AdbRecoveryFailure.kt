/*
 * Recovery failure reasons; the candidate policy stops on IDENTITY_UNAVAILABLE or
 * OPERATION_CAPACITY_EXHAUSTED and keeps SHELL_PROOF_FAILED over later failures.
 */
package quest.side.vr.devicecontrols.recovery

enum class AdbRecoveryFailure {
    WIRELESS_DEBUGGING_REQUEST_REJECTED,
    TLS_PORT_UNAVAILABLE,
    TLS_ENDPOINT_UNAVAILABLE,
    IDENTITY_UNAVAILABLE,
    SHELL_PROOF_FAILED,
    OPERATION_CAPACITY_EXHAUSTED,
    OPERATION_TIMED_OUT,
    TRANSPORT_FAILED,
}
