/*
 * Local ADB session readiness, with setup-permission and wireless-debugging flags and an optional
 * reason.
 */
package quest.side.vr.devicecontrols

data class LocalAdbSessionStatus(
    val ready: Boolean,
    val setupPermission: Boolean,
    val wirelessDebugging: Boolean,
    val reason: String? = null,
)
