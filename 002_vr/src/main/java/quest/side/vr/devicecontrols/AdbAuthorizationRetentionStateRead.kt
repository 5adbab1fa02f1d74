/*
 * Result of reading the retained record: a stored value, nothing stored, or store unreadable.
 */
package quest.side.vr.devicecontrols

sealed class AdbAuthorizationRetentionStateRead {
    data class Value(val record: AdbAuthorizationRetentionRecord) : AdbAuthorizationRetentionStateRead()
    object Empty : AdbAuthorizationRetentionStateRead()
    object Unavailable : AdbAuthorizationRetentionStateRead()
}
