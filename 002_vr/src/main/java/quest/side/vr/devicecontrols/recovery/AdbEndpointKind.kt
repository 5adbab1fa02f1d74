/*
 * Two endpoint kinds; their declaration order fixes each constant's ordinal.
 */
package quest.side.vr.devicecontrols.recovery

enum class AdbEndpointKind {
    DYNAMIC_TLS,
    LEGACY_5555_COMPATIBILITY,
}
