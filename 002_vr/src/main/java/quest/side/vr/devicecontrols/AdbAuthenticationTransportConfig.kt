package quest.side.vr.devicecontrols

/**
 * @property throwOnUnauthorised Whether libadb throws when the key is not authorised.
 * @property operationDeadlineMs Maximum total time allowed for one operation.
 * @property libAdbTimeoutMs Timeout passed to libadb.
 * @property authorizationPromptEnabled Whether the on-device authorization prompt may be used.
 */
internal data class AdbAuthenticationTransportConfig(
    val throwOnUnauthorised: Boolean,
    val operationDeadlineMs: Long,
    val libAdbTimeoutMs: Long,
    val authorizationPromptEnabled: Boolean
)
