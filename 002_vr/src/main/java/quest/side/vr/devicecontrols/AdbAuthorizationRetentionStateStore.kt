package quest.side.vr.devicecontrols

/**
 * Persistence boundary for the retained authorization record.
 */
interface AdbAuthorizationRetentionStateStore {
    fun read(): AdbAuthorizationRetentionStateRead
    /**
     * write and clear report success only through their Boolean result.
     */
    fun write(record: AdbAuthorizationRetentionRecord): Boolean
    fun clear(): Boolean
}
