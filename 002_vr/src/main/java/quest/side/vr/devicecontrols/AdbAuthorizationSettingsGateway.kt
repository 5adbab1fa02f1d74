package quest.side.vr.devicecontrols

/** Reads and writes the ADB allowed connection time setting. */
interface AdbAuthorizationSettingsGateway {
    fun readAllowedConnectionTime(): AdbAuthorizationSettingRead
    fun writeAllowedConnectionTime(valueMs: Long): Boolean
    /**
     * Clearing is separate from writing, so no number has to stand for unset.
     */
    fun clearAllowedConnectionTime(): Boolean
}
