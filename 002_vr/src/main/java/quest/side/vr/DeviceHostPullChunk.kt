package quest.side.vr

/**
 * One base64 chunk of a staged pull file, read at offset; done marks the last chunk.
 */
internal data class DeviceHostPullChunk(
    val offset: Long,
    val data: String,
    val done: Boolean,
)
