package quest.side.vr

/**
 * Plain value holder; equality and copy come from the data class.
 */
internal data class DeviceHostPullChunk(
    val offset: Long,
    val data: String,
    val done: Boolean,
)
