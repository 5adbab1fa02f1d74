/*
 * Reasons a retention prepare, finalize or reset can fail; each Failed result carries exactly one
 * of these values.
 */
package quest.side.vr.devicecontrols

enum class AdbAuthorizationRetentionFailure {
    UNSUPPORTED_PACKAGE,
    PERMISSION_MISSING,
    SETTINGS_READ_FAILED,
    SETTINGS_WRITE_FAILED,
    SETTINGS_READBACK_FAILED,
    STATE_READ_FAILED,
    STATE_WRITE_FAILED,
    STATE_CLEAR_FAILED,
    OWNERSHIP_CONFLICT,
    FINALIZE_NOT_PREPARED,
    FINALIZE_SERVICE_MISMATCH,
    LEGACY_STATE_REQUIRES_PREPARE
}
