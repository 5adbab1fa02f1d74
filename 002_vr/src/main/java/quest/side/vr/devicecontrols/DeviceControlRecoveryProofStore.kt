/*
 * Stores Device Controls recovery proof secrets as one file per proof ID in a private no-backup
 * directory, and reads them back. commitVerified writes a new secret file with owner-only access
 * and makes both the file and its directory entry durable. readCandidates returns valid secrets
 * ordered by newest modification time. retainCurrentAndPrevious deletes every proof file except
 * the current one and the newest other one. Secret byte arrays that this object owns are zeroed
 * once they are no longer needed.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object DeviceControlRecoveryProofStore {
    const val EXTRA_RECOVERY_PROOF_SECRET =
        "quest.side.vr.extra.DEVICE_CONTROLS_RECOVERY_PROOF"

    /**
     * Applied after sorting and validation, so files with invalid content do not count toward the
     * eight.
     */
    private const val MAX_RUNTIME_CANDIDATES = 8

    /**
     * Reads the directory without creating it, so a missing directory gives an empty list and
     * false. Each secret that is read is zeroed at once, since only its existence matters here.
     */
    fun hasSavedProof(noBackupFilesDir: File): Boolean =
        DeviceControlPersistentStateLayout.identityDirectory(noBackupFilesDir)
            .listFiles()
            .orEmpty()
            .any { file ->
                proofIdFromFile(file) != null && readValidSecret(file)?.also { it.fill(0) } != null
            }

    fun commitVerified(context: Context, proofId: String, secret: ByteArray) {
        require(DeviceControlRecoveryProofProtocol.isValidProofId(proofId)) {
            "Invalid Device Controls recovery proof ID"
        }
        require(DeviceControlRecoveryProofProtocol.isValidSecret(secret)) {
            "Invalid Device Controls recovery proof"
        }
        // Writes a copy, so the caller's array is left untouched while the copy is zeroed in
        // finally on every path.
        val payload = secret.copyOf()
        try {
            val target = versionedSecretFile(context.applicationContext, proofId)
            var created = false
            try {
                // O_EXCL makes the open fail if a file for this proof ID already exists. In that
                // case created stays false, so the catch block never deletes the existing proof.
                FileOutputStream(
                    Os.open(
                        target.absolutePath,
                        OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL,
                        384, // 0600
                    ),
                ).use { output ->
                    created = true
                    output.write(payload)
                    // Flushes the file contents before the directory fsync below makes the new
                    // entry itself durable.
                    output.fd.sync()
                }
                // Sets 0600 again because the mode passed to open is reduced by the process umask.
                Os.chmod(target.absolutePath, 384) // 0600
                fsyncDirectory(target.parentFile ?: throw IOException("Missing proof directory"))
            } catch (error: Exception) {
                // Remove a partially written proof file that this call created
                if (created) {
                    target.delete()
                    runCatching { target.parentFile?.let(::fsyncDirectory) }
                }
                throw error
            }
        } finally {
            payload.fill(0)
        }
    }

    fun readCandidates(context: Context): List<DeviceControlRecoveryProof> {
        val directory = secretDirectory(context.applicationContext)
        // The sequence is lazy after sorting, so reading stops once eight valid secrets are found.
        // The caller owns the returned secret arrays.
        val proofs = directory.listFiles()
            .orEmpty()
            .asSequence()
            .mapNotNull { file -> proofIdFromFile(file)?.let { Triple(file, it, file.lastModified()) } }
            .sortedByDescending { it.third }
            .mapNotNull { (file, proofId) ->
                readValidSecret(file)?.let { DeviceControlRecoveryProof(proofId, it) }
            }
            .take(MAX_RUNTIME_CANDIDATES)
            .toList()
        // An empty result is an error rather than an empty list.
        if (proofs.isEmpty()) {
            throw IOException("Device Controls recovery proof is missing or invalid")
        }
        return proofs
    }

    fun retainCurrentAndPrevious(context: Context, currentProofId: String) {
        if (!DeviceControlRecoveryProofProtocol.isValidProofId(currentProofId)) return
        // Errors are swallowed, so pruning is best effort and never fails the caller.
        runCatching {
            val directory = secretDirectory(context.applicationContext)
            val candidates = directory.listFiles().orEmpty()
                .mapNotNull { file ->
                    proofIdFromFile(file)?.let { proofId -> Triple(file, proofId, file.lastModified()) }
                }
                .sortedByDescending { it.third }

            // Keeps the newest file whose ID differs from the current one. For example, with
            // current A at t=3, B at t=2 and C at t=1, B is kept and C is deleted.
            val previous = candidates
                .firstOrNull { it.second != currentProofId }
                ?.second

            candidates.forEach { (file, proofId) ->
                if (proofId != currentProofId && proofId != previous) {
                    file.delete()
                }
            }

            // recovery-proof.hex is removed unconditionally, and then the directory is fsynced so
            // the deletions persist.
            File(directory, "recovery-proof.hex")
                .delete()
            fsyncDirectory(directory)
        }
    }

    /**
     * Returns null for non-files, read failures and invalid content. Invalid bytes are zeroed
     * before they are discarded.
     */
    private fun readValidSecret(file: File): ByteArray? {
        if (!file.isFile) return null
        val value = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (DeviceControlRecoveryProofProtocol.isValidSecret(value)) {
            return value
        }
        value.fill(0)
        return null
    }

    private fun proofIdFromFile(file: File): String? =
        DeviceControlPersistentStateLayout.proofIdFromFileName(file.name)

    private fun versionedSecretFile(context: Context, proofId: String): File =
        File(
            secretDirectory(context),
            DeviceControlPersistentStateLayout.recoveryProofFileName(proofId),
        )

    private fun secretDirectory(context: Context): File {
        val directory = DeviceControlPersistentStateLayout.identityDirectory(
            context.noBackupFilesDir,
        )
        // Fails if mkdirs fails or if the path exists but is not a directory.
        if ((!directory.exists() && !directory.mkdirs()) || !directory.isDirectory) {
            throw IOException("Could not create private Device Controls directory")
        }
        // Resets the directory to 0700 on every access, not only when it is created.
        Os.chmod(directory.absolutePath, 448) // 0700
        return directory
    }

    private fun fsyncDirectory(directory: File) {
        // Opens the directory read-only only to fsync it. The descriptor is closed even if fsync
        // throws.
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }
}
