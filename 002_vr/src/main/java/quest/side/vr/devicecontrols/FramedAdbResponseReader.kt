/*
 * Reads from a Reader in chunks of at most 256 characters, appending each chunk to a builder.
 * Reading stops as soon as the completion marker appears, and the returned text includes anything
 * read in the same chunk after the marker. End of stream, a zero-character read, or reaching
 * maxChars without the marker each throw IOException.
 */
package quest.side.vr.devicecontrols

import java.io.IOException
import java.io.Reader

/** Reads an ADB response until its framing marker without allocating toward an arbitrary EOF. */
object FramedAdbResponseReader {
    private const val BUFFER_SIZE = 256
    private const val DEFAULT_MAX_CHARS = 4096

    @Throws(IOException::class)
    fun readUntil(
        reader: Reader,
        completionMarker: String,
        maxChars: Int = DEFAULT_MAX_CHARS,
    ): String {
        require(completionMarker.isNotEmpty()) { "Completion marker is required" }
        require(maxChars >= completionMarker.length) {
            "Response limit must fit the completion marker"
        }

        return buildString {
            val buffer = CharArray(minOf(BUFFER_SIZE, maxChars))
            while (length < maxChars) {
                // Caps each read so the builder never exceeds maxChars. For example, with 4096 and
                // 4000 already read, only 96 characters are requested.
                val charsToRead = minOf(buffer.size, maxChars - length)
                val charsRead = reader.read(buffer, 0, charsToRead)
                when {
                    charsRead < 0 -> throw IOException(
                        "ADB response ended before its completion marker",
                    )
                    charsRead == 0 -> throw IOException("ADB response reader made no progress")
                }

                append(buffer, 0, charsRead)
                // The whole builder is searched each time, so a marker split across two chunks is
                // still found.
                if (indexOf(completionMarker) >= 0) {
                    return@buildString
                }
            }

            throw IOException("ADB response exceeded its bounded size")
        }
    }
}
