package quest.side.vr

/** One sequenced chunk of encoded logcat data. */
data class DeviceHostLogcatChunk(
    val sequence: Long,
    val encodedData: String,
)
