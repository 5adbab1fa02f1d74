/*
 * Keeps the existing MIME type for a staged replacement, but blank or directory types fall back to
 * the generic binary type.
 */
package quest.side.vr

/** MIME-selection policy for staged export replacements. */
object AngularFileExportMimePolicy {
    private const val DIRECTORY_MIME = "vnd.android.document/directory"
    private const val BINARY_MIME = "application/octet-stream"

    fun forStagedReplacement(existingMimeType: String?): String =
        existingMimeType
            ?.takeIf { it.isNotBlank() && it != DIRECTORY_MIME }
            ?: BINARY_MIME
}
