/*
 * Reports whether device controls are provisioned. It checks the app's no-backup directory for a
 * stored RSA private key that parses and a recovery proof that DeviceControlRecoveryProofStore
 * reports as saved. The Context overload only resolves that directory and delegates to the File
 * overload.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec

object DeviceControlProvisioningState {
    fun isAvailable(context: Context): Boolean {
        return isAvailable(context.applicationContext.noBackupFilesDir)
    }

    fun isAvailable(noBackupFilesDir: File): Boolean {
        // A missing or unreadable key file makes the result false before any parsing.
        val privateKeyBytes = runCatching {
            DeviceControlPersistentStateLayout.privateKeyFile(noBackupFilesDir).readBytes()
        }.getOrNull() ?: return false
        // The stored key only counts if it parses as an RSA CRT key whose public half can be rebuilt.
        val privateKeyIsValid = try {
            runCatching {
                val keyFactory = KeyFactory.getInstance("RSA")
                val privateKey = keyFactory.generatePrivate(
                    PKCS8EncodedKeySpec(privateKeyBytes),
                ) as? RSAPrivateCrtKey ?: return@runCatching false
                keyFactory.generatePublic(
                    RSAPublicKeySpec(
                        privateKey.modulus,
                        privateKey.publicExponent,
                    ),
                )
                true
            }.getOrDefault(false)
        } finally {
            // The raw key bytes are zeroed whether parsing succeeded, failed or threw.
            privateKeyBytes.fill(0)
        }
        // The proof store is only checked once the key is valid, and both conditions must hold.
        return privateKeyIsValid && DeviceControlRecoveryProofStore.hasSavedProof(noBackupFilesDir)
    }
}
