package quest.side.vr.devicecontrols

import quest.side.vr.devicecontrols.recovery.AdbEndpoint
import quest.side.vr.devicecontrols.recovery.AdbRecoveryContracts

/** Chooses the authentication transport settings for a managed ADB connection attempt. */
internal object AdbAuthenticationPolicy {

    /** Overall deadline for one strict connection operation. */
    const val STRICT_OPERATION_TIMEOUT_MS = 12_000L

    /** libadb timeout in strict mode, kept below the operation deadline. */
    private const val STRICT_LIBADB_TIMEOUT_MS = STRICT_OPERATION_TIMEOUT_MS - 4_000L

    /** Operation and libadb timeout for legacy foreground re-authorization. */
    const val LEGACY_REAUTHORIZATION_TIMEOUT_MS = 30_000L

    /**
     * Legacy settings apply only when both the requested mode and the endpoint are legacy. Every
     * other combination gets strict settings.
     */
    fun transportConfig(
        endpoint: AdbEndpoint,
        requestedMode: AdbAuthenticationMode
    ): AdbAuthenticationTransportConfig {
        if (
            requestedMode == AdbAuthenticationMode.LEGACY_FOREGROUND_REAUTHORIZATION &&
            AdbRecoveryContracts.isLegacyCompatibilityEndpoint(endpoint)
        ) {
            // Both timeouts are 30 000 ms, and unauthorised keys do not throw, so the on-device
            // prompt can be used.
            return AdbAuthenticationTransportConfig(
                throwOnUnauthorised = false,
                operationDeadlineMs = LEGACY_REAUTHORIZATION_TIMEOUT_MS,
                libAdbTimeoutMs = LEGACY_REAUTHORIZATION_TIMEOUT_MS,
                authorizationPromptEnabled = true
            )
        }
        // libadb gets 12 000 - 4 000 = 8 000 ms, so it times out before the 12 000 ms operation
        // deadline.
        return AdbAuthenticationTransportConfig(
            throwOnUnauthorised = true,
            operationDeadlineMs = STRICT_OPERATION_TIMEOUT_MS,
            libAdbTimeoutMs = STRICT_LIBADB_TIMEOUT_MS,
            authorizationPromptEnabled = false
        )
    }

    /** With the authorization prompt enabled, a connection timeout counts as an authentication rejection. */
    fun timeoutFailure(
        config: AdbAuthenticationTransportConfig,
        phaseFailure: AdbTransportFailure
    ): AdbTransportFailure {
        // Only CONNECTION_FAILED is remapped. Other phase failures, and everything in strict mode,
        // pass through unchanged.
        return if (config.authorizationPromptEnabled && phaseFailure == AdbTransportFailure.CONNECTION_FAILED) {
            AdbTransportFailure.AUTHENTICATION_REJECTED
        } else {
            phaseFailure
        }
    }

    /**
     * Resolves a disconnect that occurred before a usable ADB session was established. With the
     * authorization prompt enabled it counts as an authentication rejection.
     */
    fun connectionFailure(
        config: AdbAuthenticationTransportConfig
    ): AdbTransportFailure {
        // Strict mode reports CONNECTION_FAILED, because no prompt could have been refused.
        return if (config.authorizationPromptEnabled) {
            AdbTransportFailure.AUTHENTICATION_REJECTED
        } else {
            AdbTransportFailure.CONNECTION_FAILED
        }
    }
}
