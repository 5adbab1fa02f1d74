/*
 * Pairing failure reasons, each with a fixed lowercase logCode that matches its constant name.
 */
package quest.side.vr.devicecontrols.recovery

/**
 * Each logCode is written out per constant, so renaming a constant leaves its logged code
 * unchanged.
 */
enum class InstallerAdbPairingFailure(val logCode: String) {
    INVALID_REQUEST("invalid_request"),
    RETENTION_POLICY_REQUIRED("retention_policy_required"),
    RETENTION_POLICY_FAILED("retention_policy_failed"),
    SERVICE_NOT_FOUND("service_not_found"),
    IDENTITY_UNAVAILABLE("identity_unavailable"),
    PROOF_STORAGE_FAILED("proof_storage_failed"),
    PROOF_VERIFICATION_FAILED("proof_verification_failed"),
    OPERATION_TIMED_OUT("operation_timed_out"),
    OPERATION_CAPACITY_EXHAUSTED("operation_capacity_exhausted"),
    TRANSPORT_FAILED("transport_failed"),
}
