/*
 * Lists the system properties Device Controls may set, each with the exact strings it accepts, so
 * a requested value can be checked against allowedValues before it is written. fromSystemName maps
 * a property name back to its entry.
 */
package quest.side.vr.devicecontrols

/**
 * The Quest system properties that Device Controls may set, each with the values it accepts (the
 * empty value clears an override). Properties kept in Android settings name their namespace and key.
 */
enum class QuestProperty(
    val systemName: String,
    val allowedValues: Set<String>,
    val settingsNamespace: String? = null,
    val settingsKey: String? = null,
) {
    /**
     * Only CPU_LEVEL, GPU_LEVEL and TEXTURE_WIDTH accept the empty value, so only these three can
     * be cleared. No entry passes a settings namespace or key, so both stay null for every
     * property here.
     */
    CPU_LEVEL("debug.oculus.cpuLevel", setOf("", "0", "1", "2", "3", "4", "5", "6", "8")),
    GPU_LEVEL("debug.oculus.gpuLevel", setOf("", "0", "1", "2", "3", "4", "5")),
    TEXTURE_WIDTH("debug.oculus.textureWidth", setOf("", "1024", "1216", "1440", "1536", "1680", "1832", "2048")),
    REFRESH_RATE("debug.oculus.refreshRate", setOf("60", "72", "80", "90", "120")),
    FOVEATION_LEVEL("debug.oculus.foveation.level", setOf("0", "1", "2", "3", "4")),
    FORCE_CHROMA("debug.oculus.forceChroma", setOf("-1", "0", "1")),
    FULL_RATE_CAPTURE("debug.oculus.fullRateCapture", setOf("0", "1")),
    GUARDIAN_PAUSE("debug.oculus.guardian_pause", setOf("0", "1")),
    CAPTURE_WIDTH("debug.oculus.capture.width", setOf("1024", "1280", "1920")),
    CAPTURE_BITRATE("debug.oculus.capture.bitrate", setOf("5000000", "10000000", "20000000")),
    CAPTURE_FPS("debug.oculus.capture.fps", setOf("24", "30", "60")),
    SCREEN_CAPTURE_EYE("debug.oculus.screenCaptureEye", setOf("0", "1", "2")),
    EXPERIMENTAL_ENABLED("debug.oculus.experimentalEnabled", setOf("0", "1")),
    HANDTRACKING_FREQUENCY("debug.oculus.handtracking.frequency", setOf("LOW", "MEDIUM", "HIGH", "MAX"));

    companion object {
        /**
         * The match is exact and case-sensitive, and an unknown name gives null instead of
         * throwing.
         */
        fun fromSystemName(systemName: String): QuestProperty? = entries.firstOrNull { it.systemName == systemName }
    }
}
