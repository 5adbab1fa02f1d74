/*
 * Stages push and pull payloads as files under one directory and tracks each transfer in an
 * in-memory map keyed by operation id, with every public method holding the instance lock. A push
 * runs startPush, then appendPushChunk with base64 chunks at strictly increasing offsets, then
 * sealPush, which syncs and closes the file and returns a descriptor for sending it to the remote
 * path. A pull runs startPull, which hands back an empty staging file, then completePull once that
 * file is filled, then readPullChunk at successive offsets to stream it back as base64. The
 * finish, finishAnySession, cancelSession and clear methods close any open writer and delete the
 * staged file.
 */
package quest.side.vr

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Base64
import java.util.UUID
import quest.side.vr.devicecontrols.DeviceHostAdbSync

/**
 * Stages the files of Device Host push and pull transfers, keyed by operation id.
 */
internal class DeviceHostTransferStore(private val root: File) {
  private sealed class Transfer {
    abstract val sessionId: String
    abstract val operationId: String
    abstract val file: File
  }

  /**
   * The writer's file pointer always equals bytesReceived because the file starts truncated and is
   * only written sequentially, never seeked. A sealed push keeps counting toward the push quota
   * until it is finished.
   */
  private data class Push(
    override val sessionId: String,
    override val operationId: String,
    override val file: File,
    val remotePath: String,
    val expectedSizeBytes: Long?,
    val mode: Int,
    val mtimeSeconds: Long,
    val timeoutMs: Long,
    var bytesReceived: Long = 0,
    var writer: RandomAccessFile? = null,
    var sealed: Boolean = false,
  ) : Transfer()

  /**
   * sizeBytes stays null until completePull confirms the staged length, and readPullChunk refuses
   * to serve data before then.
   */
  private data class Pull(
    override val sessionId: String,
    override val operationId: String,
    override val file: File,
    val remotePath: String,
    val timeoutMs: Long,
    var sizeBytes: Long? = null,
  ) : Transfer()

  /**
   * Holds pushes and pulls together, so operation ids are unique across both kinds and across all
   * sessions, and MAX_ACTIVE_TRANSFERS caps their combined count.
   */
  private val transfers = LinkedHashMap<String, Transfer>()

  init {
    /**
     * mkdirs returns false when the directory already exists, so isDirectory is checked to accept
     * that case.
     */
    if (!root.mkdirs() && !root.isDirectory) {
      throw IllegalArgumentException("Could not create transfer staging directory")
    }
    /**
     * Deletes leftover staging files from earlier instances, matching only regular files with the
     * prefix that newFile uses, so other files in root are kept.
     */
    root.listFiles()?.forEach { file ->
      if (file.isFile && file.name.startsWith(FILE_PREFIX)) file.delete()
    }
  }

  @Synchronized
  fun startPush(
    sessionId: String,
    operationId: String,
    remotePath: String,
    expectedSizeBytes: Long?,
    mode: Int,
    mtimeSeconds: Long,
    timeoutMs: Long,
  ) {
    validateIdentity(sessionId, operationId)
    // MAX_TRANSFER_BYTES (8 GiB) is the per-transfer cap; the total push quota is the same size.
    if (expectedSizeBytes != null && expectedSizeBytes !in 0..DeviceHostAdbSync.MAX_TRANSFER_BYTES) {
      throw IllegalArgumentException("sizeBytes exceeds the supported transfer size")
    }
    if (mode !in 0..0x1ff) throw IllegalArgumentException("mode must be between 0 and 0777")
    if (mtimeSeconds !in 0..0xffff_ffffL) {
      throw IllegalArgumentException("mtime is outside the supported range")
    }
    validateRemotePath(remotePath)
    if (transfers.size >= MAX_ACTIVE_TRANSFERS) {
      throw IllegalArgumentException("Too many transfers are active")
    }
    if (transfers.containsKey(operationId)) {
      throw IllegalArgumentException("An operation with this operationId already exists")
    }
    // A push with no declared size reserves nothing up front and is charged against the quota as
    // its bytes arrive.
    val reserve = expectedSizeBytes ?: 0L
    // 8_589_934_592 is 8 GiB, the cap on the sum of all pushes' declared sizes, or received bytes
    // where no size was declared.
    if (reservedPushBytes() + reserve > 8_589_934_592L) {
      throw IllegalArgumentException("Transfer staging quota has been reached")
    }
    val usable = root.usableSpace
    // Keeps 32 MiB of headroom: with 100 MiB usable, at most 68 MiB can be reserved. A reported
    // usable space of 0 skips this check.
    if (usable > 0 && reserve > (usable - 32L * 1024L * 1024L).coerceAtLeast(0L)) {
      throw IllegalArgumentException("There is not enough free space to stage this transfer")
    }

    val file = newFile()
    val writer = RandomAccessFile(file, "rw")
    // If truncation or registration fails, the writer is closed and the file deleted, so a failed
    // start leaves nothing staged.
    try {
      writer.setLength(0L)
      transfers[operationId] = Push(
        sessionId = sessionId,
        operationId = operationId,
        file = file,
        remotePath = remotePath,
        expectedSizeBytes = expectedSizeBytes,
        mode = mode,
        mtimeSeconds = mtimeSeconds,
        timeoutMs = timeoutMs,
        writer = writer,
      )
    } catch (error: Exception) {
      runCatching { writer.close() }
      file.delete()
      throw error
    }
  }

  @Synchronized
  fun appendPushChunk(sessionId: String, operationId: String, offset: Long, encodedData: String): Long {
    val transfer = transfers[operationId] ?: throw IllegalArgumentException("Unknown transfer operationId")
    if (transfer.sessionId != sessionId) {
      throw IllegalArgumentException("Transfer belongs to another renderer session")
    }
    val push = transfer as? Push ?: throw IllegalArgumentException("Transfer operation has the wrong type")
    if (push.sealed) throw IllegalArgumentException("Upload has already been finalized")
    // Because offset must equal bytesReceived, a resent or skipped chunk is rejected rather than
    // overwriting or leaving a gap.
    if (offset != push.bytesReceived) {
      throw IllegalArgumentException("Upload chunks must be contiguous and ordered")
    }
    // Checked before decoding to bound decode work. 64 KiB of base64 characters decodes to at most
    // 48 KiB, which matches BRIDGE_CHUNK_BYTES.
    if (encodedData.length > MAX_ENCODED_CHUNK_CHARS) {
      throw IllegalArgumentException("Upload chunk is too large")
    }

    val bytes = try {
      Base64.getDecoder().decode(encodedData)
    } catch (_: IllegalArgumentException) {
      throw IllegalArgumentException("Upload chunk is not valid base64")
    }
    if (bytes.isEmpty()) throw IllegalArgumentException("Upload chunk must not be empty")
    if (bytes.size > BRIDGE_CHUNK_BYTES) {
      throw IllegalArgumentException("Upload chunk is too large")
    }
    val nextBytes = push.bytesReceived + bytes.size
    if (nextBytes > DeviceHostAdbSync.MAX_TRANSFER_BYTES) {
      throw IllegalArgumentException("Upload exceeds the supported transfer size")
    }
    push.expectedSizeBytes?.let { expected ->
      if (nextBytes > expected) throw IllegalArgumentException("Upload exceeds declared sizeBytes")
    }
    // Removes this push's own current share from the total, then adds back its declared size or
    // its size after this chunk. For example, with another push declaring 3 GiB and this
    // undeclared one at 1 GiB, the check compares 3 GiB plus 1 GiB plus the chunk against the cap.
    val reservedOthers = reservedPushBytes() - (push.expectedSizeBytes ?: push.bytesReceived)
    if (reservedOthers + (push.expectedSizeBytes ?: nextBytes) > 8_589_934_592L) {
      throw IllegalArgumentException("Transfer staging quota has been reached")
    }
    val usable = root.usableSpace
    // Only the new chunk needs free space, since the earlier bytes are already on disk.
    if (usable > 0 && bytes.size > (usable - 32L * 1024L * 1024L).coerceAtLeast(0L)) {
      throw IllegalArgumentException("There is not enough free space to continue this transfer")
    }

    val writer = push.writer ?: throw IllegalArgumentException("Upload writer is unavailable")
    // A failed write ends the whole transfer and deletes its file, so the client must start over
    // with a new startPush.
    try {
      writer.write(bytes)
    } catch (error: Exception) {
      transfers.remove(operationId)
      cleanup(push)
      throw error
    }
    // Updated only after a successful write, which keeps the offset contract in step with the file
    // contents.
    push.bytesReceived += bytes.size
    return push.bytesReceived
  }

  @Synchronized
  fun sealPush(sessionId: String, operationId: String): DeviceHostPushDescriptor {
    val transfer = transfers[operationId] ?: throw IllegalArgumentException("Unknown transfer operationId")
    if (transfer.sessionId != sessionId) {
      throw IllegalArgumentException("Transfer belongs to another renderer session")
    }
    val push = transfer as? Push ?: throw IllegalArgumentException("Transfer operation has the wrong type")
    if (push.sealed) throw IllegalArgumentException("Upload has already been finalized")
    push.expectedSizeBytes?.let { expected ->
      if (push.bytesReceived != expected) {
        throw IllegalArgumentException(
          "Upload is incomplete (${push.bytesReceived} of ${push.expectedSizeBytes} bytes)"
        )
      }
    }
    val writer = checkNotNull(push.writer)
    try {
      // Flushes the staged bytes to storage before the descriptor is handed out. If the sync
      // fails, the writer is closed and cleared but the transfer stays registered and unsealed, so
      // later appends are rejected and it has to be released through finish or cancelSession.
      writer.fd.sync()
    } catch (error: Throwable) {
      runCatching { writer.close() }
      push.writer = null
      throw error
    }
    runCatching { writer.close() }
    push.writer = null
    push.sealed = true
    return DeviceHostPushDescriptor(
      file = push.file,
      remotePath = push.remotePath,
      sizeBytes = push.bytesReceived,
      mode = push.mode,
      mtimeSeconds = push.mtimeSeconds,
      timeoutMs = push.timeoutMs,
    )
  }

  @Synchronized
  fun startPull(
    sessionId: String,
    operationId: String,
    remotePath: String,
    timeoutMs: Long,
  ): DeviceHostPullDescriptor {
    validateIdentity(sessionId, operationId)
    validateRemotePath(remotePath)
    if (transfers.size >= MAX_ACTIVE_TRANSFERS) {
      throw IllegalArgumentException("Too many transfers are active")
    }
    if (transfers.containsKey(operationId)) {
      throw IllegalArgumentException("An operation with this operationId already exists")
    }
    // Whatever fills the returned file must report its length through completePull, which compares
    // it with the file on disk.
    val file = newFile()
    try {
      // Create the empty staging file up front.
      FileOutputStream(file).use { }
    } catch (error: Exception) {
      file.delete()
      throw error
    }
    val pull = Pull(sessionId, operationId, file, remotePath, timeoutMs)
    transfers[operationId] = pull
    return DeviceHostPullDescriptor(file = file, remotePath = remotePath, timeoutMs = timeoutMs)
  }

  fun completePull(sessionId: String, operationId: String, sizeBytes: Long): Boolean = synchronized(this) {
    // An unknown id, a push id or another session's id returns false, but a size that is out of
    // range or does not match throws.
    val pull = transfers[operationId] as? Pull ?: return false
    if (pull.sessionId != sessionId) return false
    if (sizeBytes !in 0..DeviceHostAdbSync.MAX_TRANSFER_BYTES) {
      throw IllegalArgumentException("Download exceeds the supported transfer size")
    }
    if (pull.file.length() != sizeBytes) {
      throw IllegalArgumentException("Download staging size did not match")
    }
    pull.sizeBytes = sizeBytes
    return true
  }

  @Synchronized
  fun readPullChunk(sessionId: String, operationId: String, offset: Long): DeviceHostPullChunk {
    val transfer = transfers[operationId] ?: throw IllegalArgumentException("Unknown transfer operationId")
    if (transfer.sessionId != sessionId) {
      throw IllegalArgumentException("Transfer belongs to another renderer session")
    }
    val pull = transfer as? Pull ?: throw IllegalArgumentException("Transfer operation has the wrong type")
    val size = pull.sizeBytes ?: throw IllegalArgumentException("Download is not ready")
    // offset may equal size, which yields a zero-byte chunk marked done.
    if (offset !in 0..size) throw IllegalArgumentException("Download offset is outside the file")

    // With size 100000, offset 0 reads 49152 bytes and done is false. Offset 98304 reads the
    // remaining 1696 bytes and done is true.
    val byteCount = minOf(BRIDGE_CHUNK_BYTES.toLong(), size - offset).toInt()
    val bytes = ByteArray(byteCount)
    RandomAccessFile(pull.file, "r").use { input ->
      input.seek(offset)
      if (byteCount > 0) input.readFully(bytes)
    }
    return DeviceHostPullChunk(
      offset = offset,
      data = Base64.getEncoder().encodeToString(bytes),
      done = offset + byteCount >= size,
    )
  }

  fun finish(sessionId: String, operationId: String): Boolean = synchronized(this) {
    val transfer = transfers[operationId] ?: return false
    if (transfer.sessionId != sessionId) return false
    transfers.remove(operationId)
    cleanup(transfer)
    return true
  }

  /**
   * Finishes a transfer by operation id alone, without checking which session owns it.
   */
  fun finishAnySession(operationId: String): Boolean = synchronized(this) {
    // Removing the entry before cleanup means a second call for the same id returns false.
    val transfer = transfers.remove(operationId) ?: return false
    cleanup(transfer)
    return true
  }

  @Synchronized
  fun cancelSession(sessionId: String) {
    // filter copies the matches into a list first, so removing from the map during forEach does
    // not invalidate the iteration.
    transfers.values.filter { it.sessionId == sessionId }.forEach {
      transfers.remove(it.operationId)
      cleanup(it)
    }
  }

  @Synchronized
  fun clear() {
    transfers.values.forEach(::cleanup)
    transfers.clear()
  }

  private inline fun <reified T : Transfer> owned(sessionId: String, operationId: String): T {
    val transfer = transfers[operationId] ?: throw IllegalArgumentException("Unknown transfer operationId")
    if (transfer.sessionId != sessionId) {
      throw IllegalArgumentException("Transfer belongs to another renderer session")
    }
    return transfer as? T ?: throw IllegalArgumentException("Transfer operation has the wrong type")
  }

  /**
   * Any file-delete failure is ignored, and closing the writer is wrapped so that a close error
   * cannot stop the delete.
   */
  private fun cleanup(transfer: Transfer) {
    (transfer as? Push)?.writer?.let { runCatching { it.close() } }
    transfer.file.delete()
  }

  /**
   * A random UUID keeps staging names distinct, and the prefix lets the init sweep recognize them.
   */
  private fun newFile() = File(root, "$FILE_PREFIX${UUID.randomUUID()}.bin")

  private fun reservedPushBytes() =
    transfers.values.filterIsInstance<Push>().sumOf { it.expectedSizeBytes ?: it.bytesReceived }

  private fun validateIdentity(sessionId: String, operationId: String) {
    if (sessionId.isBlank()) throw IllegalArgumentException("sessionId must be non-empty")
    if (operationId.isBlank()) throw IllegalArgumentException("operationId must be non-empty")
  }

  private fun validateRemotePath(remotePath: String) {
    if (!remotePath.startsWith('/')) throw IllegalArgumentException("remotePath must be absolute")
    if (remotePath.contains('\u0000')) {
      throw IllegalArgumentException("remotePath contains a null byte")
    }
    // Length is measured in UTF-8 bytes, not characters, so a path of a slash plus ten two-byte
    // characters counts as 21.
    if (remotePath.toByteArray(Charsets.UTF_8).size > DeviceHostAdbSync.MAX_REMOTE_PATH_BYTES) {
      throw IllegalArgumentException("remotePath is too long")
    }
  }

  companion object {
    private const val FILE_PREFIX = "transfer-"
    const val MAX_ACTIVE_TRANSFERS = 4
    /**
     * 48 KiB of data encodes to exactly 65536 base64 characters, the MAX_ENCODED_CHUNK_CHARS
     * limit.
     */
    const val BRIDGE_CHUNK_BYTES = 48 * 1024
    private const val MAX_ENCODED_CHUNK_CHARS = 64 * 1024
  }
}
