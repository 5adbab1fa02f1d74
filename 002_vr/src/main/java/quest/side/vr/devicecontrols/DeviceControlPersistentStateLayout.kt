/*
 * Defines where Device Controls keeps its private state under the app's no-backup directory. The
 * ADB identity key, its certificate and the recovery-proof files share one directory, while the
 * authorization state sits in a separate one. Every method only joins names into paths; none
 * creates directories or touches the filesystem.
 */
package quest.side.vr.devicecontrols

import java.io.File

/** Private persistent-state paths used by Device Controls. */
object DeviceControlPersistentStateLayout {
    const val PRODUCTION_APPLICATION_ID = "quest.side.vr"

    const val IDENTITY_DIRECTORY_NAME = "device-controls-adb"
    const val PRIVATE_KEY_FILE_NAME = "identity.pk8"
    const val CERTIFICATE_FILE_NAME = "identity.pem"
    const val RECOVERY_PROOF_FILE_PREFIX = "recovery-proof-"
    const val RECOVERY_PROOF_FILE_SUFFIX = ".hex"

    fun identityDirectory(noBackupFilesDir: File): File = File(noBackupFilesDir, IDENTITY_DIRECTORY_NAME)

    fun privateKeyFile(noBackupFilesDir: File): File = File(identityDirectory(noBackupFilesDir), PRIVATE_KEY_FILE_NAME)

    fun certificateFile(noBackupFilesDir: File): File = File(identityDirectory(noBackupFilesDir), CERTIFICATE_FILE_NAME)

    fun recoveryProofFileName(proofId: String): String = "$RECOVERY_PROOF_FILE_PREFIX$proofId$RECOVERY_PROOF_FILE_SUFFIX"

    fun recoveryProofFile(
        noBackupFilesDir: File,
        proofId: String,
    ): File = File(identityDirectory(noBackupFilesDir), recoveryProofFileName(proofId))

    /**
     * Reverses recoveryProofFileName. For "recovery-proof-abc.hex" it strips the 15-character
     * prefix and the 4-character suffix to get "abc", then returns that only if isValidProofId
     * accepts it, and null otherwise. The prefix ends in '-' and the suffix starts with '.', so
     * they cannot overlap and the substring end never falls before its start.
     */
    fun proofIdFromFileName(fileName: String): String? {
        if (!fileName.startsWith(RECOVERY_PROOF_FILE_PREFIX) || !fileName.endsWith(RECOVERY_PROOF_FILE_SUFFIX)) {
            return null
        }
        val proofId = fileName.substring(
            RECOVERY_PROOF_FILE_PREFIX.length,
            fileName.length - RECOVERY_PROOF_FILE_SUFFIX.length,
        )
        return proofId.takeIf(DeviceControlRecoveryProofProtocol::isValidProofId)
    }

    const val AUTHORIZATION_DIRECTORY_NAME = "device-controls-authorization"
    const val AUTHORIZATION_STATE_FILE_NAME = "retention-policy-v1"

    fun authorizationDirectory(noBackupFilesDir: File): File = File(noBackupFilesDir, AUTHORIZATION_DIRECTORY_NAME)

    fun authorizationStateFile(noBackupFilesDir: File): File =
        File(authorizationDirectory(noBackupFilesDir), AUTHORIZATION_STATE_FILE_NAME)
}
