/*
 * Pushes a local file to a device, or pulls a device file into a local one, over an ADB "sync:"
 * stream opened on an authenticated session. Every frame is a 4-byte ASCII id followed by a
 * little-endian unsigned 32-bit value, which is either a length or an mtime. A push sends SEND,
 * then DATA chunks, then DONE with the mtime, and waits for OKAY or FAIL. A pull sends RECV and
 * reads DATA chunks until DONE or FAIL. Size, path, mode and mtime are checked before the stream
 * opens, and each read loop stops with InterruptedException once the thread is interrupted.
 */
package quest.side.vr.devicecontrols

import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

/**
 * Implements the bounded subset of the ADB sync protocol required for file transfer.
 */
object DeviceHostAdbSync {
    /**
     * Largest DATA payload in either direction. Push reads into a buffer of this size, and pull
     * rejects incoming chunks larger than this.
     */
    const val SYNC_DATA_BYTES = 64 * 1024
    const val MAX_REMOTE_PATH_BYTES = 1024

    /**
     * 8 GiB ceiling on the bytes of a single transfer in either direction.
     */
    const val MAX_TRANSFER_BYTES: Long = 8L * 1024L * 1024L * 1024L
    /**
     * 32 MiB kept free on the destination volume during a pull.
     */
    const val MIN_REMAINING_STORAGE_BYTES: Long = 32L * 1024L * 1024L

    private const val ID_SEND = "SEND"
    private const val ID_RECV = "RECV"
    private const val ID_DATA = "DATA"
    private const val ID_DONE = "DONE"
    private const val ID_OKAY = "OKAY"
    private const val ID_FAIL = "FAIL"

    // S_IFREG, octal 0100000
    private const val REGULAR_FILE_TYPE_BITS = 0x8000
    /**
     * Largest FAIL message accepted, checked before its buffer is allocated.
     */
    private const val MAX_FAILURE_BYTES = 64 * 1024

    internal fun push(
        session: AuthenticatedAdbSession,
        source: File,
        remotePath: String,
        mode: Int,
        mtimeSeconds: Long,
        onProgress: (Long, Long) -> Unit,
    ): DeviceHostAdbTransferResult {
        if (!source.isFile) {
            throw IllegalArgumentException("Upload staging file is unavailable")
        }
        val length = source.length()
        // An empty file passes this check; it sends no DATA, only SEND and DONE.
        if (length !in 0..MAX_TRANSFER_BYTES) {
            throw IllegalArgumentException("Upload exceeds the supported size")
        }
        validateMode(mode)
        // The mtime travels in the DONE header's unsigned 32-bit field.
        if (mtimeSeconds !in 0L..0xFFFF_FFFFL) {
            throw IllegalArgumentException("mtime is outside the sync protocol range")
        }
        // Encoding here rejects a bad path or mode before any stream is opened.
        val pathAndMode = encodeSendPathAndMode(remotePath, mode)
        return session.withStream("sync:") { stream ->
            val input = stream.openInputStream()
            val output = stream.openOutputStream()
            FileInputStream(source).use { file ->
                writeRequest(output, ID_SEND, pathAndMode)
                val copied = copyPushData(file, output, length, onProgress)
                writeHeader(output, ID_DONE, mtimeSeconds)
                output.flush()
                // The result is built only after the device answers OKAY. A FAIL becomes an
                // IOException.
                readOkayOrFailure(input)
                DeviceHostAdbTransferResult(copied)
            }
        }
    }

    internal fun pull(
        session: AuthenticatedAdbSession,
        destination: File,
        remotePath: String,
        onProgress: (Long, Long?) -> Unit,
    ): DeviceHostAdbTransferResult {
        validateRemotePath(remotePath)
        val path = remotePath.toByteArray(StandardCharsets.UTF_8)
        return session.withStream("sync:") { stream ->
            val input = stream.openInputStream()
            val output = stream.openOutputStream()
            writeRequest(output, ID_RECV, path)
            output.flush()
            // false truncates any existing destination file.
            FileOutputStream(destination, false).use { file ->
                val copied =
                    readPullData(input, file, onProgress) { received ->
                        val storageRoot = destination.parentFile ?: destination
                        val availableSpace = storageRoot.usableSpace
                        availableSpace <= 0L ||
                            received <= (availableSpace - MIN_REMAINING_STORAGE_BYTES).coerceAtLeast(0L)
                    }
                // Forces the written bytes to storage before success is reported.
                file.fd.sync()
                DeviceHostAdbTransferResult(copied)
            }
        }
    }

    /**
     * Each non-empty read becomes its own DATA frame of at most 64 KiB. The source must yield
     * exactly expectedSize bytes, or the copy fails as changed.
     */
    internal fun copyPushData(
        input: InputStream,
        output: OutputStream,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Long {
        if (expectedSize !in 0L..MAX_TRANSFER_BYTES) {
            throw IllegalArgumentException("Upload exceeds the supported size")
        }
        val buffer = ByteArray(SYNC_DATA_BYTES)
        var copied = 0L
        while (true) {
            throwIfInterrupted()
            val count = input.read(buffer)
            if (count == -1) {
                break
            }
            if (count == 0) {
                continue
            }
            copied += count.toLong()
            // Checked before the header is written, so a grown file never sends bytes past the
            // announced size.
            if (copied > expectedSize || copied > MAX_TRANSFER_BYTES) {
                throw IOException("Upload staging file changed during transfer")
            }
            writeHeader(output, ID_DATA, count.toLong())
            output.write(buffer, 0, count)
            onProgress(copied, expectedSize)
        }
        // A file that shrank ends short of the length measured up front.
        if (copied != expectedSize) {
            throw IOException("Upload staging file changed during transfer")
        }
        return copied
    }

    /**
     * Progress reports null as the total because RECV gives no size in advance. canWriteChunk can
     * veto a chunk before any of its bytes are written.
     */
    internal fun readPullData(
        input: InputStream,
        output: OutputStream,
        onProgress: (Long, Long?) -> Unit = { _, _ -> },
        canWriteChunk: (Long) -> Boolean = { true },
    ): Long {
        var copied = 0L
        while (true) {
            throwIfInterrupted()
            val id = readId(input)
            val length = readUnsignedInt(input)
            when (id) {
                ID_DATA -> {
                    // A chunk longer than 64 KiB is refused before any of it is counted or read.
                    if (length > SYNC_DATA_BYTES.toLong()) {
                        throw IOException("ADB sync returned an oversized data chunk")
                    }
                    copied += length
                    if (copied > MAX_TRANSFER_BYTES) {
                        throw IOException("Download exceeds the supported size")
                    }
                    if (!canWriteChunk(length)) {
                        throw IOException("There is not enough free space to continue the download")
                    }
                    copyExactly(input, output, length.toInt())
                    onProgress(copied, null)
                }

                ID_DONE -> {
                    // DONE must carry 0 here. A push sends the mtime in the same field instead.
                    if (length != 0L) {
                        throw IOException("ADB sync returned an invalid DONE packet")
                    }
                    return copied
                }

                ID_FAIL -> throw IOException(readFailure(input, length))
                else -> throw IOException("ADB sync returned an unexpected response: $id")
            }
        }
    }

    /**
     * Consumes the single reply that ends a push. Any id other than OKAY or FAIL is an error.
     */
    private fun readOkayOrFailure(input: InputStream) {
        val id = readId(input)
        val length = readUnsignedInt(input)
        when (id) {
            ID_OKAY -> {
                if (length != 0L) {
                    throw IOException("ADB sync returned an invalid OKAY packet")
                }
            }

            ID_FAIL -> throw IOException(readFailure(input, length))
            else -> throw IOException("ADB sync returned an unexpected response: $id")
        }
    }

    private fun readFailure(
        input: InputStream,
        length: Long,
    ): String {
        if (length > MAX_FAILURE_BYTES.toLong()) {
            throw IOException("ADB sync returned an oversized error")
        }
        // Allocated only after the 64 KiB cap, so a hostile length cannot force a huge buffer.
        val buffer = ByteArray(length.toInt())
        input.readExactly(buffer)
        // A blank or whitespace-only message falls back to the generic text.
        val message = String(buffer, StandardCharsets.UTF_8).trim()
        return if (message.isEmpty()) {
            "ADB sync failed"
        } else {
            "ADB sync failed: $message"
        }
    }

    private fun writeRequest(
        output: OutputStream,
        id: String,
        payload: ByteArray,
    ) {
        writeHeader(output, id, payload.size.toLong())
        output.write(payload)
    }

    private fun writeHeader(
        output: OutputStream,
        id: String,
        value: Long,
    ) {
        // Ids are always 4 ASCII characters, and values must fit 32 unsigned bits.
        require(id.length == 4)
        require(value in 0L..0xFFFF_FFFFL)
        output.write(id.toByteArray(StandardCharsets.US_ASCII))
        output.writeUnsignedInt(value)
    }

    private fun readId(input: InputStream): String {
        val bytes = ByteArray(4)
        input.readExactly(bytes)
        return String(bytes, StandardCharsets.US_ASCII)
    }

    private fun readUnsignedInt(input: InputStream): Long {
        val bytes = ByteArray(4)
        input.readExactly(bytes)
        // Little-endian: bytes 00 00 01 00 give 65536.
        return (bytes[0].toLong() and 0xFFL) or
            ((bytes[1].toLong() and 0xFFL) shl 8) or
            ((bytes[2].toLong() and 0xFFL) shl 16) or
            ((bytes[3].toLong() and 0xFFL) shl 24)
    }

    /**
     * Writes the low 4 bytes, least significant first, which mirrors readUnsignedInt.
     */
    private fun OutputStream.writeUnsignedInt(value: Long) {
        write((value and 0xFFL).toInt())
        write(((value ushr 8) and 0xFFL).toInt())
        write(((value ushr 16) and 0xFFL).toInt())
        write(((value ushr 24) and 0xFFL).toInt())
    }

    /**
     * Loops because read may return fewer bytes than asked. A zero count is retried, and end of
     * stream before the buffer is full throws.
     */
    private fun InputStream.readExactly(buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            throwIfInterrupted()
            val count = read(buffer, offset, buffer.size - offset)
            when {
                count == -1 -> throw EOFException("ADB sync response ended early")
                count != 0 -> offset += count
            }
        }
    }

    private fun copyExactly(
        input: InputStream,
        output: OutputStream,
        length: Int,
    ) {
        var remaining = length
        // coerceAtLeast(1) avoids a zero-size buffer for an empty chunk; the loop then does
        // nothing.
        val buffer = ByteArray(minOf(SYNC_DATA_BYTES, remaining.coerceAtLeast(1)))
        while (remaining > 0) {
            throwIfInterrupted()
            // Never reads past this chunk's length, so the next frame header stays in the stream.
            val count = input.read(buffer, 0, minOf(buffer.size, remaining))
            when {
                count == -1 -> throw EOFException("ADB sync response ended early")
                count != 0 -> {
                    output.write(buffer, 0, count)
                    remaining -= count
                }
            }
        }
    }

    private fun validateRemotePath(path: String) {
        if (!path.startsWith('/')) {
            throw IllegalArgumentException("Remote path must be absolute")
        }
        if (path.contains('\u0000')) {
            throw IllegalArgumentException("Remote path contains a null byte")
        }
        // The limit counts UTF-8 bytes, not characters.
        if (path.toByteArray(StandardCharsets.UTF_8).size > MAX_REMOTE_PATH_BYTES) {
            throw IllegalArgumentException("Remote path is too long")
        }
    }

    internal fun encodeSendPathAndMode(
        remotePath: String,
        mode: Int,
    ): ByteArray {
        validateRemotePath(remotePath)
        validateMode(mode)
        // Example: "/a.txt" with mode 0644 (420) gives 32768 or 420 = 33188, so the payload is
        // "/a.txt,33188".
        val encoded = "$remotePath,${REGULAR_FILE_TYPE_BITS or mode}"
        val bytes = encoded.toByteArray(StandardCharsets.UTF_8)
        if (bytes.size > MAX_REMOTE_PATH_BYTES) {
            throw IllegalArgumentException("Remote path and mode exceed the sync protocol limit")
        }
        return bytes
    }

    private fun validateMode(mode: Int) {
        // 0x01FF is octal 0777, so only permission bits are accepted.
        if (mode !in 0..0x01FF) {
            throw IllegalArgumentException("mode must be between 0 and 0777")
        }
    }

    private fun throwIfInterrupted() {
        // Reads the interrupt flag without clearing it, so callers can still see it.
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException()
        }
    }
}
