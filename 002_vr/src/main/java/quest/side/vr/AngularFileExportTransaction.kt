package quest.side.vr

import java.nio.charset.StandardCharsets

/**
 * Provider-neutral naming and rollback policy for replacing an existing export target. Callers
 * supply the actual rename and delete operations.
 */
internal object AngularFileExportTransaction {
    private const val STAGING_PREFIX = ".melredor-writing-"
    private const val BACKUP_PREFIX = ".melredor-backup-"
    private const val MAX_DISPLAY_NAME_BYTES = 255

    /**
     * leftoverBackup holds the renamed original when deleting it returned false or threw. It is
     * null once the backup is gone.
     */
    data class Result<T : Any>(
        val published: T?,
        val leftoverBackup: T?,
    )

    fun stagingName(originalName: String, nonce: String): String =
        temporaryName(STAGING_PREFIX, originalName, nonce)

    fun backupName(originalName: String, nonce: String): String =
        temporaryName(BACKUP_PREFIX, originalName, nonce)

    /**
     * Replace an existing target using the rollback-capable rename sequence. The original is never
     * deleted before the staged bytes have been published under the final name.
     */
    fun <T : Any> replace(
        existing: T,
        staged: T,
        originalName: String,
        backupName: String,
        rename: (T, String) -> T?,
        delete: (T) -> Boolean,
    ): Result<T> {
        /**
         * Step one moves the original aside. A null result or exception stops here, before the
         * staged file is touched, so the target keeps its name.
         */
        val backup = try {
            rename(existing, backupName)
        } catch (error: Exception) {
            throw IllegalStateException(
                "The selected provider could not preserve the existing file.",
                error,
            )
        } ?: throw IllegalStateException("The selected provider could not preserve the existing file.")

        /**
         * Step two publishes the staged file under the original name. On failure the backup is
         * renamed back and the call always throws. The staged file is left for the caller.
         */
        val published = try {
            rename(staged, originalName)
        } catch (error: Exception) {
            restoreBackupOrThrow(backup, originalName, backupName, rename, error)
        } ?: restoreBackupOrThrow(backup, originalName, backupName, rename, null)

        // The staged file is already published; a failed backup cleanup is reported as a leftover
        // backup instead of failing the replacement.
        return Result(
            published = published,
            leftoverBackup = try {
                backup.takeUnless(delete)
            } catch (_: Exception) {
                backup
            },
        )
    }

    private fun <T : Any> restoreBackupOrThrow(
        backup: T,
        originalName: String,
        backupName: String,
        rename: (T, String) -> T?,
        publishError: Exception?,
    ): Nothing {
        // A throwing restore counts as not restored. The thrown error carries the publish
        // exception as cause, which is null when rename just returned null.
        val restored = try {
            rename(backup, originalName) != null
        } catch (_: Exception) {
            false
        }
        val message = if (restored) {
            "The selected provider could not replace the existing file; the original was restored."
        } else {
            "The selected provider could not replace the existing file. The original remains available as $backupName."
        }
        throw IllegalStateException(message, publishError)
    }

    /**
     * Builds "<prefix><nonce>-<leaf>" within 255 UTF-8 bytes, truncating the leaf on code-point
     * boundaries. E.g. ".melredor-writing-" (19) plus a 36-char nonce and "-" leaves 199 bytes
     * for the leaf.
     */
    private fun temporaryName(prefix: String, originalName: String, nonce: String): String {
        require(nonce.matches(Regex("^[A-Za-z0-9-]{1,64}$"))) { "Temporary filename nonce is invalid" }
        val namedPrefix = "$prefix$nonce-"
        val leafBudget = MAX_DISPLAY_NAME_BYTES - namedPrefix.toByteArray(StandardCharsets.UTF_8).size
        // With nonces capped at 64 chars, the longest prefix is 84 bytes, leaving at least 171
        // bytes for the leaf.
        require(leafBudget > 0) { "Temporary filename prefix is too long" }

        val safeLeaf = buildString {
            var bytesWritten = 0
            var index = 0
            while (index < originalName.length) {
                val codePoint = originalName.codePointAt(index)
                val character = String(Character.toChars(codePoint))
                val characterBytes = character.toByteArray(StandardCharsets.UTF_8).size
                if (bytesWritten + characterBytes > leafBudget) {
                    break
                }
                append(character)
                bytesWritten += characterBytes
                index += Character.charCount(codePoint)
            }
        }.ifEmpty { "file" }
        return namedPrefix + safeLeaf
    }
}
