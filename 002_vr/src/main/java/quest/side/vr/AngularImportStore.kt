/*
 * Keeps imported files on disk under one root directory, tracks each one through in-memory
 * collections, and mirrors the completed ones in a journal so they survive a restart. A file is
 * written chunk by chunk through startStage, appendStage and finishStage, which hands it to
 * addReady; completed imports then sit in the ready queue or the internal map until a claim moves
 * them into claimed. Stored files are streamed back with startRead, readChunk and finishRead, an
 * APK can be reserved for one operation through an install lease, and release deletes the file.
 * Every public method holds the instance monitor, which guards all the shared maps, and count and
 * byte limits from AngularImportPolicy are checked at each step.
 */
package quest.side.vr

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.Base64
import java.util.UUID
import quest.side.vr.AngularImportPolicy.kindForFileName
import quest.side.vr.AngularImportPolicy.requireFileName
import quest.side.vr.AngularImportPolicy.requireOperationId
import quest.side.vr.AngularImportPolicy.requireSourceId

/**
 * Construction creates root if needed and fails with IllegalArgumentException otherwise, then
 * rebuilds state from the journal.
 */
internal class AngularImportStore(private val root: File) {
    /**
     * Holds a version line plus one record per completed import, and is rewritten whole by
     * persistJournal on every change.
     */
    private val journal = File(root, JOURNAL_FILE_NAME)
    /**
     * A FIFO of completed non-internal imports: claimNext takes from the front, and
     * resetRendererSession pushes revoked claims back onto the front.
     */
    private val ready = ArrayDeque<AngularImportDescriptor>()
    /**
     * Imports handed out to a caller, keyed by sourceId in insertion order; resetRendererSession
     * returns the unleased ones to ready.
     */
    private val claimed = LinkedHashMap<String, AngularImportDescriptor>()
    /**
     * Imports with Internal origin never enter ready, so claimNext never returns them, but
     * claimExisting, the lease methods, startRead and release treat them like claimed entries.
     */
    private val internal = LinkedHashMap<String, AngularImportDescriptor>()
    /**
     * Open readers keyed by operationId; startRead allows at most one reader per sourceId.
     */
    private val reads = mutableMapOf<String, ActiveRead>()
    private val stages = mutableMapOf<String, ActiveStage>()
    /**
     * Maps sourceId to the operationId that owns the install; while an entry exists, release
     * refuses to delete and resetRendererSession keeps the claim.
     */
    private val installLeases = mutableMapOf<String, String>()

    init {
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        require(root.mkdirs() || root.isDirectory) { "Could not create shared-file staging." }
        restoreJournal()
    }

    @Synchronized
    fun pendingCount(): Int = ready.size + claimed.size + internal.size + stages.size

    @Synchronized
    fun totalBytes(): Long = completedBytes() + stages.values.sumOf { it.offset }

    private fun completedBytes(): Long =
        ready.sumOf { it.sizeBytes } + claimed.values.sumOf { it.sizeBytes } +
            internal.values.sumOf { it.sizeBytes }

    @Synchronized
    fun createTarget(sourceId: String): File {
        requireSourceId(sourceId)
        // The path depends only on sourceId, so decodeDescriptor can recompute it from a journal
        // record, and restoreJournal treats prefixed files it cannot match as leftovers.
        return File(root, "$FILE_PREFIX$sourceId.bin")
    }

    @Synchronized
    @Throws(IOException::class)
    fun addReady(descriptor: AngularImportDescriptor) {
        requireSourceId(descriptor.sourceId)
        // Comparing canonical paths rejects a file whose real location is outside root, even when
        // it is reached through a link or a relative segment.
        require(descriptor.file.parentFile?.canonicalFile == root.canonicalFile) { "Import escaped staging." }
        require(descriptor.file.isFile && descriptor.file.length() == descriptor.sizeBytes) { "Import staging is incomplete." }
        require(descriptor.sizeBytes in 1..AngularImportPolicy.MAX_IMPORT_BYTES) { "Import size is unsupported." }
        require(pendingCount() < AngularImportPolicy.MAX_PENDING_IMPORTS) { "Too many files are waiting to be sideloaded." }
        // An in-progress stage reserves its declared size if known, otherwise the bytes written so
        // far.
        val reservedBytes = stages.values.sumOf { it.expectedSizeBytes ?: it.offset }
        // The size is subtracted from the limit rather than added to the total, so huge values
        // cannot overflow; with completed C, reserved R and size S, the check passes only when C +
        // R <= limit - S.
        require(completedBytes() + reservedBytes <= AngularImportPolicy.MAX_TOTAL_STAGED_BYTES - descriptor.sizeBytes) {
            "Files waiting to be sideloaded are using the 8 GB staging limit."
        }
        // A sourceId may appear in only one of the three collections.
        require(
            ready.none { it.sourceId == descriptor.sourceId }
                && descriptor.sourceId !in claimed
                && descriptor.sourceId !in internal,
        ) { "Import source already exists." }
        if (descriptor.origin == AngularImportOrigin.Internal) {
            internal[descriptor.sourceId] = descriptor
        } else {
            ready.addLast(descriptor)
        }
        // If the journal write fails, the in-memory insertion is undone so memory and journal list
        // the same imports; claimed is untouched here, so nothing else needs undoing.
        try {
            persistJournal()
        } catch (error: Exception) {
            ready.remove(descriptor)
            internal.remove(descriptor.sourceId)
            throw error
        }
    }

    @Synchronized
    fun claimNext(): AngularImportDescriptor? = ready.pollFirst()?.also { claimed[it.sourceId] = it }

    @Synchronized
    fun claimExisting(sourceId: String): Boolean {
        requireSourceId(sourceId)
        // Repeating a claim, or claiming an internal import, succeeds without changing anything.
        if (sourceId in claimed || sourceId in internal) return true
        val descriptor = ready.firstOrNull { it.sourceId == sourceId }
            ?: return false
        ready.remove(descriptor)
        claimed[sourceId] = descriptor
        return true
    }

    @Synchronized
    fun acquireClaimedApk(sourceId: String, operationId: String): AngularImportDescriptor =
        acquireClaimedApkLease(sourceId, operationId).descriptor

    @Synchronized
    fun acquireClaimedApkLease(sourceId: String, operationId: String): InstallLease {
        requireSourceId(sourceId)
        requireOperationId(operationId)
        // Only claimed or internal imports can be leased, so a queued import must be claimed
        // first.
        val descriptor = claimed[sourceId] ?: internal[sourceId]
            ?: throw IllegalArgumentException("APK import is not reserved by this task.")
        require(descriptor.kind == AngularImportKind.Apk) { "Only APK imports can be installed." }
        require(descriptor.file.isFile && descriptor.file.length() == descriptor.sizeBytes) { "APK staging is missing or incomplete." }
        val owner = installLeases[sourceId]
        // A lease held by a different operation fails with IllegalArgumentException; the same
        // operation may acquire it again.
        require(owner == null || owner == operationId) { "This APK is already reserved by another installation." }
        installLeases[sourceId] = operationId
        // newlyAcquired is false on a repeat acquisition, letting the caller tell its first
        // reservation from a later one; leases live only in memory and are not journaled.
        return InstallLease(descriptor, newlyAcquired = owner == null)
    }

    @Synchronized
    fun releaseInstallLease(sourceId: String, operationId: String) {
        requireSourceId(sourceId)
        requireOperationId(operationId)
        // Two-argument remove drops the lease only when this operation owns it, so another
        // operation's lease is left in place.
        installLeases.remove(sourceId, operationId)
    }

    @Synchronized
    @Throws(IOException::class)
    fun startStage(
        operationId: String,
        fileName: String,
        sizeBytes: Long,
        contentType: String,
    ): AngularImportStage =
        startStage(operationId, fileName, contentType, sizeBytes, AngularImportOrigin.Picker)

    @Throws(IOException::class)
    fun startInternalStage(
        operationId: String,
        fileName: String,
        contentType: String,
        expectedSizeBytes: Long? = null,
    ): AngularImportStage =
        synchronized(this) {
            startStage(operationId, fileName, contentType, expectedSizeBytes, AngularImportOrigin.Internal)
        }

    @Synchronized
    @Throws(IOException::class)
    private fun startStage(
        operationId: String,
        fileName: String,
        contentType: String,
        expectedSizeBytes: Long?,
        origin: AngularImportOrigin,
    ): AngularImportStage {
        requireOperationId(operationId)
        val normalizedName = requireFileName(fileName)
        // kindForFileName returning null for the normalized name ends the call with
        // IllegalStateException.
        val kind = checkNotNull(kindForFileName(normalizedName))
        require(expectedSizeBytes == null || expectedSizeBytes in 1..AngularImportPolicy.MAX_IMPORT_BYTES) {
            "Import size is unsupported."
        }
        require(contentType.length <= 256) { "Import content type is invalid." }
        // Only one stage may exist per operationId.
        require(operationId !in stages) { "Import staging already exists." }
        require(pendingCount() < AngularImportPolicy.MAX_PENDING_IMPORTS) { "Too many files are waiting to be sideloaded." }
        val reservedBytes = stages.values.sumOf { it.expectedSizeBytes ?: it.offset }
        // An unknown size reserves nothing up front; appendStage then enforces the limits chunk by
        // chunk.
        val declaredBytes = expectedSizeBytes ?: 0L
        require(completedBytes() + reservedBytes <= AngularImportPolicy.MAX_TOTAL_STAGED_BYTES - declaredBytes) {
            "Files waiting to be sideloaded are using the 8 GB staging limit."
        }
        val available = root.usableSpace
        // A usableSpace of zero or less skips the check; otherwise the declared size must fit in
        // free space minus MIN_FREE_SPACE_BYTES, which is clamped to zero so any positive size
        // fails once free space is below the reserve.
        require(available <= 0 || declaredBytes <= (available - AngularImportPolicy.MIN_FREE_SPACE_BYTES).coerceAtLeast(0L)) {
            "This headset needs at least 512 MB free after staging the selected file."
        }
        // The caller never supplies the sourceId; each stage gets a fresh random one.
        val sourceId = newSourceId()
        val target = createTarget(sourceId)
        val output = RandomAccessFile(target, "rw")
        try {
            // Truncates any existing file at the target path so the stage starts empty.
            output.setLength(0)
            stages[operationId] = ActiveStage(
                sourceId = sourceId,
                fileName = normalizedName,
                kind = kind,
                contentType = contentType,
                file = target,
                output = output,
                expectedSizeBytes = expectedSizeBytes,
                origin = origin,
            )
        } catch (error: Exception) {
            // If registering the stage fails, the handle is closed and the file deleted so no
            // unlisted file stays behind.
            closeQuietly(output)
            target.delete()
            throw error
        }
        // A stage without a declared size reports zero as its expected size.
        return AngularImportStage(operationId, sourceId, expectedSizeBytes ?: 0L)
    }

    @Synchronized
    @Throws(IOException::class)
    fun appendStage(operationId: String, expectedOffset: Long, bytes: ByteArray): Int {
        requireOperationId(operationId)
        val stage = requireNotNull(stages[operationId]) { "Import staging is not active." }
        // The offset must match exactly, so a repeated or skipped chunk is rejected instead of
        // being written twice or leaving a gap.
        require(expectedOffset == stage.offset) { "Import staging offset is out of sequence." }
        require(bytes.isNotEmpty() && bytes.size <= AngularImportPolicy.READ_CHUNK_BYTES) { "Import staging chunk is invalid." }
        // Written as a subtraction to avoid overflow; with expected 10, offset 8 and a 3-byte
        // chunk, 8 <= 7 fails and the chunk is rejected.
        stage.expectedSizeBytes?.let { expected ->
            require(stage.offset <= expected - bytes.size) { "Import exceeded its declared size." }
        }
        require(stage.offset <= AngularImportPolicy.MAX_IMPORT_BYTES - bytes.size) {
            "Import exceeded the 8 GB staging limit."
        }
        // This stage is left out of the reservation because its own size enters below as
        // incomingEnd, which is its written length plus the chunk rather than its declared size.
        val reservedBytes = stages
            .filterKeys { it != operationId }
            .values
            .sumOf { it.expectedSizeBytes ?: it.offset }
        val incomingEnd = stage.offset + bytes.size
        require(completedBytes() + reservedBytes <= AngularImportPolicy.MAX_TOTAL_STAGED_BYTES - incomingEnd) {
            "Files waiting to be sideloaded are using the 8 GB staging limit."
        }
        val available = root.usableSpace
        // Only this chunk is checked against free space, since earlier chunks already occupy the
        // disk.
        require(available <= 0 || bytes.size <= (available - AngularImportPolicy.MIN_FREE_SPACE_BYTES).coerceAtLeast(0L)) {
            "This headset needs at least 512 MB free after staging the selected file."
        }
        stage.output.write(bytes)
        // The offset advances only after write returns, so it counts bytes the file handle
        // accepted.
        stage.offset += bytes.size
        return bytes.size
    }

    @Synchronized
    @Throws(IOException::class)
    fun finishStage(operationId: String): AngularImportDescriptor {
        requireOperationId(operationId)
        // The stage is removed first, so on any failure it is no longer active, and addReady's
        // reservation sum does not count its bytes a second time.
        val stage = requireNotNull(stages.remove(operationId)) { "Import staging is not active." }
        try {
            require(stage.expectedSizeBytes == null || stage.offset == stage.expectedSizeBytes) {
                "The selected file ended before its declared size."
            }
            require(stage.offset in 1..AngularImportPolicy.MAX_IMPORT_BYTES) { "Import size is unsupported." }
            // Syncing before the journal lists the file means a restart after the journal write
            // finds the full content.
            stage.output.fd.sync()
            closeQuietly(stage.output)
            val descriptor = AngularImportDescriptor(
                sourceId = stage.sourceId,
                fileName = stage.fileName,
                kind = stage.kind,
                sizeBytes = stage.offset,
                contentType = stage.contentType,
                file = stage.file,
                origin = stage.origin,
            )
            // addReady journals the import, then claimExisting moves it out of ready into claimed
            // (or just confirms it for internal imports), so the finished file goes to the staging
            // caller rather than the shared queue.
            addReady(descriptor)
            check(claimExisting(stage.sourceId)) { "Could not reserve staged import." }
            return descriptor
        } catch (error: Exception) {
            // Any failure, including addReady rejecting the import, closes the handle again
            // through closeQuietly and deletes the file.
            closeQuietly(stage.output)
            stage.file.delete()
            throw error
        }
    }

    @Synchronized
    fun abortStage(operationId: String): Boolean {
        requireOperationId(operationId)
        // Returns false when no stage exists for operationId.
        return stages.remove(operationId)?.also { stage ->
            closeQuietly(stage.output)
            if (stage.file.isFile) stage.file.delete()
        } != null
    }

    @Synchronized
    fun resetRendererSession() {
        // The keys are copied because abortStage removes entries from stages during the loop.
        stages.keys.toList().forEach(::abortStage)
        reads.values.forEach { closeQuietly(it.input) }
        reads.clear()

        // Claims without an install lease go back to the front of the queue.
        val revoked = claimed.filterKeys { it !in installLeases }.values.toList()
        revoked.forEach { claimed.remove(it.sourceId) }
        // For claimed A and leased B with ready C and D, the queue becomes A, C, D and B stays
        // claimed; the journal is not rewritten because the set of imports is unchanged.
        val restored = ArrayDeque<AngularImportDescriptor>(ready.size + revoked.size)
        revoked.forEach(restored::addLast)
        while (ready.isNotEmpty()) restored.addLast(ready.removeFirst())
        ready.addAll(restored)
    }

    @Synchronized
    @Throws(FileNotFoundException::class)
    fun startRead(sourceId: String, operationId: String): Long {
        requireSourceId(sourceId)
        requireOperationId(operationId)
        require(operationId !in reads) { "Import read already exists." }
        require(reads.values.none { it.sourceId == sourceId }) { "This shared file is already being read." }
        // Lookup tries claimed, then internal, then ready, so starting a read of a queued import
        // claims it.
        val descriptor = claimed[sourceId] ?: internal[sourceId]
            ?: ready.firstOrNull { it.sourceId == sourceId }
                ?.also {
                    ready.remove(it)
                    claimed[sourceId] = it
                }
            ?: throw IllegalArgumentException("Shared file is no longer available.")
        // The recorded length must still match the file before a handle is opened.
        require(descriptor.file.isFile && descriptor.file.length() == descriptor.sizeBytes) { "Shared-file staging changed unexpectedly." }
        // The handle stays open until finishRead, release or resetRendererSession closes it.
        reads[operationId] = ActiveRead(sourceId, RandomAccessFile(descriptor.file, "r"), descriptor.sizeBytes)
        return descriptor.sizeBytes
    }

    @Synchronized
    @Throws(IOException::class)
    fun readChunk(operationId: String, expectedOffset: Long): AngularImportChunk {
        requireOperationId(operationId)
        val read = requireNotNull(reads[operationId]) { "Import read is not active." }
        require(expectedOffset == read.offset) { "Import read offset is out of sequence." }
        val remaining = read.sizeBytes - read.offset
        if (remaining < 0L) throw IllegalArgumentException("Import read exceeded its size.")
        // Once everything is read, another call returns an empty chunk marked complete instead of
        // failing.
        if (remaining == 0L) return AngularImportChunk(operationId, expectedOffset, ByteArray(0), true)
        // The chunk is the smaller of READ_CHUNK_BYTES and the bytes left, so the last read never
        // asks past the recorded size.
        val bytes = ByteArray(minOf(AngularImportPolicy.READ_CHUNK_BYTES.toLong(), remaining).toInt())
        val count = read.input.read(bytes)
        // A read may return fewer bytes than asked; end of file returns -1 and fails here.
        require(count > 0) { "Shared file ended unexpectedly." }
        // A short read is trimmed so the payload holds only the bytes actually read.
        val payload = if (count == bytes.size) bytes else bytes.copyOf(count)
        read.offset += count
        read.complete = read.offset == read.sizeBytes
        return AngularImportChunk(operationId, expectedOffset, payload, read.complete)
    }

    @Synchronized
    fun finishRead(operationId: String): Boolean {
        requireOperationId(operationId)
        // Returns false when no read exists for operationId.
        return reads.remove(operationId)?.also { closeQuietly(it.input) } != null
    }

    @Synchronized
    fun release(sourceId: String): Boolean {
        requireSourceId(sourceId)
        // A leased import is never deleted; the call reports false and changes nothing.
        if (sourceId in installLeases) return false
        // Open reads of this source are closed first so the file can be deleted.
        reads.filterValues { it.sourceId == sourceId }.keys.toList().forEach(::finishRead)
        val descriptor = claimed[sourceId] ?: internal[sourceId]
            ?: ready.firstOrNull { it.sourceId == sourceId }
            ?: return true
        // If the file cannot be deleted, the entry is kept and false is returned.
        if (descriptor.file.exists() && !descriptor.file.delete()) return false
        claimed.remove(sourceId)
        internal.remove(sourceId)
        ready.remove(descriptor)
        persistJournal()
        return true
    }

    @Synchronized
    fun destroy() {
        // Only session state is dropped; completed files and the journal stay so the next
        // construction restores them.
        resetRendererSession()
    }

    private fun closeQuietly(input: RandomAccessFile) {
        try {
            input.close()
        } catch (_: Exception) {
        }
    }

    private fun restoreJournal() {
        val restored = mutableListOf<AngularImportDescriptor>()
        var restoredAll = true
        val seen = mutableSetOf<String>()
        var restoredBytes = 0L
        if (journal.isFile) {
            // An unreadable journal is treated like one with the wrong version.
            val lines = runCatching { journal.readLines(Charsets.UTF_8) }.getOrDefault(emptyList())
            // Without the exact version line nothing is restored, every prefixed file is deleted
            // below, and an empty journal is written.
            restoredAll = lines.firstOrNull() == JOURNAL_VERSION
            if (restoredAll) {
                for (line in lines.drop(1)) {
                    // A record that fails to decode is skipped and restoredAll is cleared so the
                    // rewritten journal omits it.
                    val descriptor = runCatching { decodeDescriptor(line) }.getOrNull()
                    if (descriptor == null) {
                        restoredAll = false
                        continue
                    }
                    // Duplicate sourceIds, records beyond the pending limit and records that would
                    // push the total past the byte limit are dropped; the byte test subtracts to
                    // avoid overflow.
                    if (
                        !seen.add(descriptor.sourceId)
                        || restored.size >= AngularImportPolicy.MAX_PENDING_IMPORTS
                        || restoredBytes > AngularImportPolicy.MAX_TOTAL_STAGED_BYTES - descriptor.sizeBytes
                    ) {
                        restoredAll = false
                        continue
                    }
                    restored += descriptor
                    restoredBytes += descriptor.sizeBytes
                }
            }
        }

        // Staged files not listed in the journal are leftovers and get removed.
        val expectedFiles = restored.mapTo(mutableSetOf()) { it.file.canonicalFile }
        // Prefixed files not named by a restored record are deleted, as is a temporary journal
        // left by an interrupted write; the journal's own names lack the prefix, so they survive
        // this loop.
        root.listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith(FILE_PREFIX) && file.canonicalFile !in expectedFiles) file.delete()
            if (file.isFile && file.name == JOURNAL_TEMP_FILE_NAME) file.delete()
        }
        restored.forEach { descriptor ->
            if (descriptor.origin == AngularImportOrigin.Internal) {
                internal[descriptor.sourceId] = descriptor
            } else {
                ready.addLast(descriptor)
            }
        }
        // The journal is rewritten only when something was dropped; a missing journal restores
        // nothing and writes nothing until the next change.
        if (!restoredAll) persistJournal()
    }

    private fun decodeDescriptor(line: String): AngularImportDescriptor {
        val fields = line.split('\t')
        // A five-field record has no origin and decodes as Share.
        if (fields.size !in 5..6) throw IllegalArgumentException("Invalid import journal record.")
        val sourceId = requireSourceId(fields[0])
        val fileName = requireFileName(decodeField(fields[1]))
        val kind = AngularImportKind.values().firstOrNull { it.wireName == fields[2] }
            ?: throw IllegalArgumentException("Invalid import kind.")
        // The stored kind must agree with the kind derived from the file name.
        require(kindForFileName(fileName) == kind) { "Import kind does not match its name." }
        val sizeBytes = fields[3].toLong()
        require(sizeBytes in 1..AngularImportPolicy.MAX_IMPORT_BYTES) { "Invalid import size." }
        val contentType = decodeField(fields[4])
        require(contentType.length <= 256) { "Invalid import content type." }
        val origin = fields.getOrNull(5)?.let { wire ->
            AngularImportOrigin.values().firstOrNull { it.wireName == wire }
                ?: throw IllegalArgumentException("Invalid import origin.")
        } ?: AngularImportOrigin.Share
        // The path is recomputed from sourceId, and the file must exist with exactly the recorded
        // length.
        val file = createTarget(sourceId)
        if (!file.isFile || file.length() != sizeBytes) throw IllegalArgumentException("Import staging is unavailable.")
        return AngularImportDescriptor(sourceId, fileName, kind, sizeBytes, contentType, file, origin)
    }

    private fun persistJournal() {
        // Claimed imports follow queued ones in the snapshot, so after a restart they rejoin the
        // queue behind the imports that were still waiting.
        val snapshot = (ready.toList() + claimed.values + internal.values).distinctBy { it.sourceId }
        val temporary = File(root, JOURNAL_TEMP_FILE_NAME)
        // One tab-separated record per import after the version line; text fields are Base64url.
        FileOutputStream(temporary, false).use { output ->
            val writer = output.bufferedWriter(Charsets.UTF_8)
            writer.appendLine(JOURNAL_VERSION)
            snapshot.forEach { descriptor ->
                writer
                    .append(descriptor.sourceId).append('\t')
                    .append(encodeField(descriptor.fileName)).append('\t')
                    .append(descriptor.kind.wireName).append('\t')
                    .append(descriptor.sizeBytes.toString()).append('\t')
                    .append(encodeField(descriptor.contentType)).append('\t')
                    .append(descriptor.origin.wireName)
                    .append('\n')
            }
            writer.flush()
            // Flushing and syncing the temporary file before the move means the journal it
            // replaces is always complete.
            output.fd.sync()
        }
        try {
            // An atomic rename leaves either the old or the new journal in place; where that is
            // unsupported the replace happens without atomicity.
            Files.move(
                temporary.toPath(),
                journal.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), journal.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * URL-safe Base64 without padding never produces a tab or newline, so a field cannot split its
     * record.
     */
    private fun encodeField(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    /**
     * Invalid input makes the decoder throw IllegalArgumentException, which restoreJournal catches
     * per record.
     */
    private fun decodeField(value: String): String =
        Base64.getUrlDecoder().decode(value).toString(Charsets.UTF_8)

    /**
     * offset is the next byte to read, and complete turns true when it reaches sizeBytes.
     */
    private data class ActiveRead(
        val sourceId: String,
        val input: RandomAccessFile,
        val sizeBytes: Long,
        var offset: Long = 0L,
        var complete: Boolean = false,
    )

    /**
     * offset counts bytes written so far; output stays open until finishStage or abortStage closes
     * it.
     */
    private data class ActiveStage(
        val sourceId: String,
        val fileName: String,
        val kind: AngularImportKind,
        val contentType: String,
        val file: File,
        val output: RandomAccessFile,
        val expectedSizeBytes: Long?,
        val origin: AngularImportOrigin,
        var offset: Long = 0L,
    )

    data class InstallLease(
        val descriptor: AngularImportDescriptor,
        val newlyAcquired: Boolean,
    )

    companion object {
        private const val FILE_PREFIX = "import-"
        private const val JOURNAL_FILE_NAME = "imports-v1.tsv"
        private const val JOURNAL_TEMP_FILE_NAME = "imports-v1.tmp"
        // The journal's first line must equal this text exactly, or restoreJournal discards every
        // record.
        private const val JOURNAL_VERSION = "melredor-angular-imports-v1"

        fun newSourceId(): String = UUID.randomUUID().toString()
    }
}
