/*
 * Adds a chunk to a running export byte count and fails once the total would pass the 8 GiB limit.
 */
package quest.side.vr

/** Overflow-safe byte accounting for streaming export progress. */
object AngularFileExportSizePolicy {
    const val MAX_EXPORT_BYTES = 8L * 1024L * 1024L * 1024L

    fun nextSize(bytesWritten: Long, chunkBytes: Int): Long {
        require(bytesWritten >= 0 && chunkBytes > 0) { "Export size inputs are invalid" }
        val chunk = chunkBytes.toLong()
        // Subtracting from the limit avoids Long overflow: at MAX-10, a 10-byte chunk reaches the
        // limit exactly and an 11-byte chunk fails.
        require(bytesWritten <= MAX_EXPORT_BYTES - chunk) {
            "Export exceeds the supported 8 GB limit"
        }
        return bytesWritten + chunk
    }
}
