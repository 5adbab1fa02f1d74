/*
 * Presents the byte window from offset to offset + length of a FileChannel as a read-only channel
 * whose positions start at zero. Reads use the positional FileChannel.read, so the underlying
 * channel's own position is neither used nor moved. Closing this channel closes the underlying
 * channel, and isOpen reflects that shared channel.
 */
package quest.side.vr.mover.install

import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.FileChannel
import java.nio.channels.NonWritableChannelException
import java.nio.channels.SeekableByteChannel

internal class OffsetReadOnlyChannel(
  private val channel: FileChannel,
  private val offset: Long,
  private val length: Long,
) : SeekableByteChannel {
  /**
   * Relative to offset and kept within 0..length.
   */
  private var relativePosition = 0L

  override fun read(destination: ByteBuffer): Int {
    ensureOpen()
    if (relativePosition >= length) return -1

    // Temporarily shrink the buffer limit so the read cannot pass the end of the window.
    val readLength = minOf(destination.remaining().toLong(), length - relativePosition).toInt()
    val originalLimit = destination.limit()
    destination.limit(destination.position() + readLength)
    return try {
      // A positional read may return fewer bytes than asked, or -1 at the end of the file; only
      // positive counts move the position.
      channel.read(destination, offset + relativePosition).also { bytesRead ->
        if (bytesRead > 0) relativePosition += bytesRead
      }
    } finally {
      // Runs in finally so the caller's limit comes back even when the read throws.
      destination.limit(originalLimit)
    }
  }

  override fun write(source: ByteBuffer): Int = throw NonWritableChannelException()

  override fun position(): Long {
    ensureOpen()
    return relativePosition
  }

  override fun position(newPosition: Long): SeekableByteChannel {
    ensureOpen()
    // A position equal to length is allowed, and the next read then returns -1.
    require(newPosition in 0..length) { "Position is outside the archive." }
    relativePosition = newPosition
    return this
  }

  override fun size(): Long {
    ensureOpen()
    return length
  }

  override fun truncate(size: Long): SeekableByteChannel = throw NonWritableChannelException()

  override fun isOpen(): Boolean = channel.isOpen

  override fun close() {
    channel.close()
  }

  private fun ensureOpen() {
    if (!isOpen) throw ClosedChannelException()
  }
}
