/*
 * Validates filenames and slash-separated relative paths from the Angular side and sanitizes
 * display names. Bad input fails through require with IllegalArgumentException. Limits count UTF-8
 * bytes, 255 per segment and 4096 per path, so multi-byte characters use up the budget faster than
 * their char count. The functions share only isControlCharacter, which flags C0 controls and DEL.
 */
package quest.side.vr

import java.nio.charset.StandardCharsets

/** Pure filename and relative-path rules for Angular-supplied export leaves. */
object AngularFileExportPathPolicy {
    private const val MAX_SEGMENT_BYTES = 255
    private const val MAX_RELATIVE_PATH_BYTES = 4096

    /**
     * Backslash counts as a separator too, so the name must be a single leaf on either path style.
     */
    fun requireSuggestedName(value: String): String {
        require(value.isNotBlank()) { "suggestedName must not be empty" }
        require(value != "." && value != "..") { "suggestedName must be a regular filename" }
        require('/' !in value && '\\' !in value) { "suggestedName must be a filename" }
        require(value.none(::isControlCharacter)) { "suggestedName contains an unsupported character" }
        require(value.toByteArray(StandardCharsets.UTF_8).size <= MAX_SEGMENT_BYTES) {
            "suggestedName is too long"
        }
        return value
    }

    fun parseRelativePath(value: String): List<String> {
        require(value.isNotEmpty() && !value.startsWith('/')) { "relativePath must be relative" }
        require(value.toByteArray(StandardCharsets.UTF_8).size <= MAX_RELATIVE_PATH_BYTES) {
            "relativePath is too long"
        }

        // A trailing or doubled slash yields an empty segment, so "a//b" and "a/" fail the segment
        // check below.
        val segments = value.split('/')
        require(segments.isNotEmpty()) { "relativePath must contain a filename" }
        segments.forEach { segment ->
            require(segment.isNotEmpty() && segment != "." && segment != "..") {
                "relativePath contains an unsafe segment"
            }
            require('\\' !in segment && segment.none(::isControlCharacter)) {
                "relativePath contains an unsupported character"
            }
            require(segment.toByteArray(StandardCharsets.UTF_8).size <= MAX_SEGMENT_BYTES) {
                "relativePath segment is too long"
            }
        }
        return segments
    }

    fun safeDisplayName(value: String?, fallback: String): String {
        // Drops controls and Unicode format characters such as zero-width and bidi marks, then
        // trims, and null or fully stripped input takes the fallback.
        val sanitized = value
            ?.filterNot(::isControlCharacter)
            ?.filterNot { Character.getType(it).toByte() == Character.FORMAT }
            ?.trim()
            .orEmpty()
        val withFallback = sanitized.ifEmpty { fallback }

        // Copies whole code points until the next would pass 255 bytes, so surrogate pairs are
        // never split: 90 three-byte characters keep 85 (255 bytes), and 128 two-byte characters
        // keep 127 (254 bytes).
        val capped = buildString {
            var bytesWritten = 0
            var index = 0
            while (index < withFallback.length) {
                val codePoint = withFallback.codePointAt(index)
                val character = String(Character.toChars(codePoint))
                val characterBytes = character.toByteArray(StandardCharsets.UTF_8).size
                if (bytesWritten + characterBytes > MAX_SEGMENT_BYTES) {
                    break
                }
                append(character)
                bytesWritten += characterBytes
                index += Character.charCount(codePoint)
            }
        }
        return capped.ifEmpty { fallback }
    }

    private fun isControlCharacter(character: Char): Boolean =
        character < ' ' || character == '\u007F'
}
