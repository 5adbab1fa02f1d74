/*
 * Decides whether an APK snapshot is an acceptable Magic Island package by running fixed checks in
 * order and returning at the first failure with its message. Package identity, version, enabled
 * state, debug flag and SDK level come first, then the casting service entry, then the signer
 * digests. A snapshot yields Valid only if it passes every check.
 */
package quest.side.vr.mover.install

object MagicIslandApkValidationEvaluator {
    fun evaluate(
        snapshot: MagicIslandApkSnapshot,
        deviceSdkVersion: Int,
        trustedSignerSha256: Set<String>,
    ): MagicIslandApkValidation {
        if (snapshot.packageName != MagicIslandPrerequisiteContract.PACKAGE_NAME) {
            return rejected("The extracted APK is not Meta's Magic Island casting package.")
        }
        if (snapshot.versionCode < MagicIslandPrerequisiteContract.MINIMUM_VERSION_CODE) {
            return rejected("The extracted Magic Island version is too old for Mover.")
        }
        if (!snapshot.applicationEnabled) {
            return rejected("The extracted Magic Island application is disabled.")
        }
        if (snapshot.debuggable) {
            return rejected("The extracted Magic Island APK is a debug build.")
        }
        // Example: minSdkVersion 32 on a device at SDK 31 is rejected, while equal values pass.
        if (snapshot.minSdkVersion > deviceSdkVersion) {
            return rejected("This Magic Island version requires a newer Quest system update.")
        }

        val castingServices = snapshot.services.filter {
            it.className == MagicIslandPrerequisiteContract.CASTING_SERVICE_CLASS_NAME
        }
        // Exactly one matching service is required, so two entries with that class name fail here
        // just as zero do.
        if (castingServices.size != 1 || !castingServices.single().enabled || !castingServices.single().exported) {
            return rejected("The extracted APK has no usable Magic Island CastingService.")
        }
        if (snapshot.signerSha256.isEmpty()) {
            return rejected("The extracted APK has no verified signing identity.")
        }

        // Takes the first of the APK's digests, in set iteration order, that also appears in
        // trustedSignerSha256. Valid carries only that one digest.
        val trustedSigner = snapshot.signerSha256.firstOrNull { it in trustedSignerSha256 }
            ?: return rejected("The extracted APK is not signed by the trusted Meta identity.")

        return MagicIslandApkValidation.Valid(
            versionCode = snapshot.versionCode,
            signerSha256 = trustedSigner,
        )
    }

    private fun rejected(reason: String): MagicIslandApkValidation.Rejected {
        return MagicIslandApkValidation.Rejected(reason)
    }
}
