/*
 * Bytes received so far against an optional total byte count.
 */
package quest.side.vr.mover.install

data class MoverMqdhDownloadProgress(
    val receivedBytes: Long,
    val totalBytes: Long?,
)
