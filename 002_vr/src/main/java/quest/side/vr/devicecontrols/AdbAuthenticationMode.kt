package quest.side.vr.devicecontrols

/**
 * The policy honours legacy re-authorization only on legacy compatibility endpoints.
 */
internal enum class AdbAuthenticationMode {

    /** Strict local authentication; unauthorised keys are rejected. */
    STRICT,

    /**
     * Foreground re-authorization for legacy compatibility endpoints, allowing the on-device
     * authorization prompt.
     */
    LEGACY_FOREGROUND_REAUTHORIZATION
}
