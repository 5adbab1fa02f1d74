/*
 * Holds the size, count and free-space limits for imports and checks actions, URI schemes, file
 * names and ids before a file is accepted. Each require check throws IllegalArgumentException with
 * a user-facing message on failure and otherwise returns its input, so callers can check and
 * assign in one step.
 */
package quest.side.vr

import android.content.ContentResolver
import android.content.Intent

object AngularImportPolicy {
    /**
     * This is 8 GiB, or 8 * 1024^3 = 8,589,934,592 bytes, and the Long factors keep the product
     * from overflowing Int.
     */
    const val MAX_IMPORT_BYTES = 8L * 1024L * 1024L * 1024L
    const val MAX_TOTAL_STAGED_BYTES = 8L * 1024L * 1024L * 1024L
    const val MAX_PENDING_IMPORTS = 16
    const val MIN_FREE_SPACE_BYTES = 512L * 1024L * 1024L
    const val READ_CHUNK_BYTES = 48 * 1024

    private const val MAX_FILE_NAME_BYTES = 255
    /**
     * Matches exactly 36 characters drawn from lowercase hex digits and dashes, so uppercase ids
     * fail.
     */
    private val SOURCE_ID_PATTERN = Regex("^[a-f0-9-]{36}$")
    private val OPERATION_ID_PATTERN = Regex("^[A-Za-z0-9._:-]{1,128}$")

    fun supportsAction(action: String?): Boolean = when (action) {
        Intent.ACTION_VIEW, Intent.ACTION_SEND -> true
        else -> false
    }

    /**
     * A null scheme yields false, because Kotlin's nullable equals compares null against the
     * non-null constant.
     */
    fun supportsScheme(scheme: String?): Boolean =
        scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)

    fun requireFileName(value: String): String {
        val name = value.trim()
        require(name.isNotEmpty() && name != "." && name != "..") {
            "The shared file has no usable name."
        }
        require(!name.contains('/') && !name.contains('\\') && name.all { it.code >= 32 && it != '\u007F' }) {
            "The shared file name is invalid."
        }
        // Reject invisible format characters such as bidirectional overrides.
        require(name.all { Character.getType(it) != Character.FORMAT.toInt() }) {
            "The shared file name is invalid."
        }
        // Counts UTF-8 bytes rather than characters, so 100 three-byte characters make 300 bytes
        // and fail.
        require(name.toByteArray(Charsets.UTF_8).size <= MAX_FILE_NAME_BYTES) {
            "The shared file name is too long."
        }
        require(kindForFileName(name) != null) {
            "MelreDor can only open APK or OBB files."
        }
        return name
    }

    fun kindForFileName(fileName: String): AngularImportKind? = when {
        fileName.endsWith(".apk", ignoreCase = true) -> AngularImportKind.Apk
        fileName.endsWith(".obb", ignoreCase = true) -> AngularImportKind.Obb
        else -> null
    }

    fun requireSourceId(value: String): String {
        require(SOURCE_ID_PATTERN.matches(value)) { "Invalid import source id." }
        return value
    }

    fun requireOperationId(value: String): String {
        require(OPERATION_ID_PATTERN.matches(value)) { "Invalid import operation id." }
        return value
    }
}
