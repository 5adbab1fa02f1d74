/*
 * Pulls one APK out of an installer file that carries a 7z archive inside it.
 * locateEmbeddedArchive scans the installer's first 16 MiB for the 7z signature and keeps exactly
 * one hit whose start header checks out. extractReleaseApk then opens that byte range with Commons
 * Compress, requires exactly one usable entry at the release APK path, and copyApkEntry streams it
 * out under size limits. The output file is deleted before work starts and again on any failure,
 * so a failed run leaves no file behind.
 */
package quest.side.vr.mover.install

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.zip.CRC32

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * Extracts only the release Magic Island APK from the 7z payload embedded in an MQDH installer.
 */
object MoverMqdhArchiveExtractor {
    fun extractReleaseApk(installer: File, outputApk: File): File {
        // Canonical paths catch two different paths that name the same file; without this check,
        // deleteOutput would erase the installer itself.
        require(installer.canonicalFile != outputApk.canonicalFile) {
            "MQDH installer and APK output must be different files."
        }
        // Runs before the installer check, so any stale APK from an earlier run is gone even when
        // extraction fails at once.
        deleteOutput(outputApk)
        try {
            require(installer.isFile) { "MQDH installer is missing." }
            val archive = locateEmbeddedArchive(installer)
            outputApk.parentFile?.let { parent ->
                if (!parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("Could not create the private APK workspace.")
                }
            }

            // The raw channel is wrapped with the located offset and length, LZMA memory is capped
            // at 64 MiB, and broken-archive recovery is turned off.
            FileChannel.open(installer.toPath(), StandardOpenOption.READ).use { rawChannel ->
                SevenZFile.builder()
                    .setSeekableByteChannel(OffsetReadOnlyChannel(rawChannel, archive.offset, archive.length))
                    .setDefaultName(installer.name)
                    .setMaxMemoryLimitKiB(MAX_LZMA_MEMORY_KIB)
                    .setTryToRecoverBrokenArchives(false)
                    .get()
                    .use { archiveFile ->
                        var releaseApk: SevenZArchiveEntry? = null
                        var entryCount = 0
                        archiveFile.entries.forEach { entry ->
                            if (++entryCount > MAX_ARCHIVE_ENTRIES) {
                                throw IOException("MQDH archive contains too many entries.")
                            }
                            // Backslashes become slashes, so an entry named with Windows
                            // separators still matches RELEASE_APK_PATH.
                            val path = normalizeArchivePath(entry.name)
                            if (path == RELEASE_APK_PATH) {
                                // A second match, a directory, or an entry without a stream all
                                // fail the whole extraction; entries at other paths are ignored.
                                if (releaseApk != null || entry.isDirectory || !entry.hasStream()) {
                                    throw IOException(
                                        "MQDH did not contain one release Magic Island APK stream."
                                    )
                                }
                                releaseApk = entry
                            }
                        }
                        val selected = releaseApk
                            ?: throw IOException("MQDH did not contain one release Magic Island APK stream.")
                        // Copying happens inside the use block because the entry's stream needs
                        // the archive to stay open.
                        copyApkEntry(archiveFile, selected, outputApk)
                    }
            }
            return outputApk
        } catch (e: Throwable) {
            try {
                deleteOutput(outputApk)
            } catch (cleanup: Throwable) {
                e.addSuppressed(cleanup)
            }
            throw e
        }
    }

    private fun copyApkEntry(
        archiveFile: SevenZFile,
        entry: SevenZArchiveEntry,
        outputApk: File
    ) {
        val expectedSize = entry.size
        // The declared size must be between 1 byte and 24 MiB, so an entry that reports zero or a
        // negative size is rejected before any read.
        if (expectedSize !in 1..MAX_APK_BYTES) {
            throw IOException("Magic Island APK size is outside the accepted range.")
        }
        archiveFile.getInputStream(entry).use { input ->
            outputApk.outputStream().buffered().use { output ->
                var copied = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // The check runs before the write, so no byte beyond the declared size reaches
                    // disk; for example, with 1000 expected bytes and a chunk that brings the
                    // total to 1024, the copy throws.
                    if (copied > MAX_APK_BYTES || copied > expectedSize) {
                        throw IOException("Magic Island APK exceeded its declared size.")
                    }
                    output.write(buffer, 0, read)
                }
                // Catches a stream that ends before delivering its declared size.
                if (copied != expectedSize) {
                    throw IOException("Magic Island APK extraction ended early.")
                }
            }
        }
    }

    private fun locateEmbeddedArchive(installer: File): EmbeddedArchive {
        // Scan the leading bytes for 7z signatures and accept exactly one with a valid start header.
        RandomAccessFile(installer, "r").use { source ->
            val scan = ByteArray(minOf(installer.length(), SIGNATURE_SCAN_LIMIT_BYTES).toInt())
            source.readFully(scan)
            var match: EmbeddedArchive? = null
            var index = indexOf(scan, sevenZSignature, 0)
            while (index >= 0) {
                // A hit whose header fails validation is skipped, so signature bytes that occur by
                // chance elsewhere do not stop the scan.
                val candidate = parseArchiveAt(source, index.toLong(), installer.length())
                if (candidate != null) {
                    // Two valid archives count as an error instead of picking one.
                    if (match != null) {
                        throw IOException("MQDH installer contained multiple valid embedded 7z archives.")
                    }
                    match = candidate
                }
                // Searching again from index + 1 lets overlapping hits be tried.
                index = indexOf(scan, sevenZSignature, index + 1)
            }
            return match ?: throw IOException("MQDH installer did not contain a valid embedded 7z archive.")
        }
    }

    private fun parseArchiveAt(
        source: RandomAccessFile,
        offset: Long,
        fileLength: Long
    ): EmbeddedArchive? {
        // A full 32-byte start header must fit between the offset and the end of the file.
        if (offset > fileLength - START_HEADER_SIZE) return null
        return try {
            val startHeader = ByteArray(START_HEADER_SIZE)
            source.seek(offset)
            source.readFully(startHeader)
            if (!startHeader.copyOfRange(0, sevenZSignature.size).contentEquals(sevenZSignature)) return null

            // Bytes 8–11 hold a CRC over bytes 12–31, which store the next-header offset and size.
            val nextHeaderCrc = startHeader.unsignedIntLittleEndian(8)
            val crc = CRC32().apply { update(startHeader, 12, 20) }
            if (crc.value != nextHeaderCrc) return null

            val relativeNextOffset = startHeader.signedLongLittleEndian(12)
            val nextHeaderSize = startHeader.signedLongLittleEndian(20)
            if (relativeNextOffset < 0 || nextHeaderSize < 0) return null

            // Total length is 32 plus the offset plus the size; for example, 1000 and 50 give
            // 1082. addExact throws on overflow, and the catch below turns that into null.
            val archiveLength = Math.addExact(
                START_HEADER_SIZE.toLong(),
                Math.addExact(relativeNextOffset, nextHeaderSize)
            )
            // Archives larger than 320 MiB are treated as not found.
            if (archiveLength !in START_HEADER_SIZE.toLong()..MAX_ARCHIVE_BYTES) return null
            // The archive must end within the file.
            if (archiveLength > fileLength - offset) return null
            EmbeddedArchive(offset, archiveLength)
        } catch (_: ArithmeticException) {
            null
        } catch (_: IOException) {
            null
        }
    }

    /**
     * Masking makes the value unsigned so it can be compared with CRC32.value; for example, int -1
     * becomes 4294967295.
     */
    private fun ByteArray.unsignedIntLittleEndian(offset: Int): Long =
        ByteBuffer.wrap(this, offset, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
            .toLong() and 0xFFFF_FFFFL

    private fun ByteArray.signedLongLittleEndian(offset: Int): Long =
        ByteBuffer.wrap(this, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long

    /**
     * A null name stays null and so never matches RELEASE_APK_PATH.
     */
    private fun normalizeArchivePath(path: String?): String? = path?.replace('\\', '/')

    private fun deleteOutput(outputApk: File) {
        // A missing file is fine; only a delete that fails throws.
        if (outputApk.exists() && !outputApk.delete()) {
            throw IOException("Could not clear the private APK workspace.")
        }
    }

    private data class EmbeddedArchive(val offset: Long, val length: Long)

    private const val MAX_APK_BYTES = 24L * 1024L * 1024L
    private const val MAX_ARCHIVE_BYTES = 320L * 1024L * 1024L
    private const val START_HEADER_SIZE = 32
    private const val MAX_ARCHIVE_ENTRIES = 512
    private const val MAX_LZMA_MEMORY_KIB = 64 * 1024
    private const val SIGNATURE_SCAN_LIMIT_BYTES = 16L * 1024L * 1024L
    private const val RELEASE_APK_PATH =
        "resources/bin/Casting/Resources/com.oculus.magicislandcastingservice.release.apk"
    private val sevenZSignature = byteArrayOf(
        '7'.code.toByte(), 'z'.code.toByte(), 0xBC.toByte(), 0xAF.toByte(),
        0x27.toByte(), 0x1C.toByte()
    )

    private fun indexOf(haystack: ByteArray, needle: ByteArray, fromIndex: Int): Int {
        // An empty needle matches at fromIndex, clamped to the haystack size.
        if (needle.isEmpty()) return fromIndex.coerceAtMost(haystack.size)
        // If the haystack is shorter than the needle, lastStart is negative, the loop is skipped,
        // and the result is -1.
        val lastStart = haystack.size - needle.size
        var start = fromIndex.coerceAtLeast(0)
        while (start <= lastStart) {
            var offset = 0
            while (offset < needle.size && haystack[start + offset] == needle[offset]) offset++
            if (offset == needle.size) return start
            start++
        }
        return -1
    }
}
