/*
 * Fixed set of named device actions; no behavior is attached here.
 */
package quest.side.vr.devicecontrols

enum class LegacyDeviceAction {
    CLEAR_SHELL_CACHES,
    ENABLE_PROXIMITY_SENSOR,
    DISABLE_PROXIMITY_SENSOR,
    ENABLE_MTP,
    DISABLE_MTP,
    REBOOT
}
