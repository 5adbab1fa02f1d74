/*
 * Allowed-connection-time setting read: an explicit millisecond value, the platform default, or
 * unreadable.
 */
package quest.side.vr.devicecontrols

sealed class AdbAuthorizationSettingRead {
    data class Value(val allowedConnectionTimeMs: Long) : AdbAuthorizationSettingRead()
    object PlatformDefault : AdbAuthorizationSettingRead()
    object Unavailable : AdbAuthorizationSettingRead()
}
