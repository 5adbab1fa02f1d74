/*
 * Persisted ownership data: the phase, the setting value to restore (null means the platform
 * default) and the bound service name. The constructor throws on a non-positive prior value or a
 * service name rejected by isValidProofId.
 */
package quest.side.vr.devicecontrols

data class AdbAuthorizationRetentionRecord(
    val phase: AdbAuthorizationRetentionPhase,
    val previousAllowedConnectionTimeMs: Long?,
    val serviceName: String? = null
) {

    init {
        require(
            previousAllowedConnectionTimeMs
                ?.let { it > 0L }
                ?: true
        ) {
            "The prior ADB authorization window must be positive"
        }
        require(
            serviceName?.let(DeviceControlRecoveryProofProtocol::isValidProofId)
                ?: true
        ) {
            "Invalid retention enrollment service"
        }
    }
}
