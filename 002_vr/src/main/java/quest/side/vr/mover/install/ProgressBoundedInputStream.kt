/*
 * Wraps a download stream, counts the bytes it returns, and throws once the count goes past
 * maximumBytes. It calls checkCancelled before every delegate read, so a check that throws stops
 * the download. Progress is reported on the first data and then each time at least another MiB has
 * arrived.
 */
package quest.side.vr.mover.install

import java.io.IOException
import java.io.InputStream

internal class ProgressBoundedInputStream(
  private val delegate: InputStream,
  private val maximumBytes: Long,
  private val totalBytes: Long?,
  private val onProgress: (MoverMqdhDownloadProgress) -> Unit,
  private val checkCancelled: () -> Unit,
) : InputStream() {
  private var received = 0L
  private var nextProgressAt = 0L

  override fun read(): Int {
    // Goes through the bulk read so that the cancellation, limit and progress steps also apply
    // here.
    val one = ByteArray(1)
    val read = read(one, 0, 1)
    if (read < 0) return -1
    return one[0].toInt() and 0xff
  }

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    checkCancelled()
    val read = delegate.read(buffer, offset, length)
    // End of stream (-1) and zero-byte reads are passed on without counting or reporting.
    if (read <= 0) return read

    received += read
    // The check runs after the bytes are already in the buffer, so the read that crosses the limit
    // throws instead of returning.
    if (received > maximumBytes) throw IOException("MQDH download exceeded the size limit.")
    if (received >= nextProgressAt) {
      onProgress(MoverMqdhDownloadProgress(receivedBytes = received, totalBytes = totalBytes))
      // Example: at 3 MiB + 10 bytes received, the next report comes at 4 MiB + 10 bytes.
      nextProgressAt = received + PROGRESS_INTERVAL_BYTES
    }
    return read
  }

  override fun close() {
    delegate.close()
  }

  private companion object {
    const val PROGRESS_INTERVAL_BYTES = 1024L * 1024L
  }
}
