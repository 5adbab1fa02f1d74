/*
 * Maps a package snapshot to a prerequisite status by checking presence, application enablement,
 * the casting service and the version, in that order. The first failing check decides the result.
 * A second pass, verifyReady, downgrades a Ready result when APK validation did not return Valid.
 */
package quest.side.vr.mover.install

object MagicIslandPrerequisiteEvaluator {
    fun verifyReady(
        status: MagicIslandPrerequisiteStatus,
        validation: MagicIslandApkValidation,
    ): MagicIslandPrerequisiteStatus {
        // Non-Ready statuses pass through unchanged, so the validation result only matters once
        // every other check has passed.
        if (status !is MagicIslandPrerequisiteStatus.Ready) return status
        if (validation is MagicIslandApkValidation.Valid) return status
        return MagicIslandPrerequisiteStatus.QueryFailed(
            MagicIslandQueryFailure.SIGNATURE_NOT_TRUSTED,
        )
    }

    /**
     * Checks run in sequence and the first failure returns, so a disabled application below the
     * minimum version reports Disabled, not TooOld.
     */
    fun evaluate(snapshot: MagicIslandPackageSnapshot?): MagicIslandPrerequisiteStatus {
        if (
            snapshot == null ||
            snapshot.packageName != MagicIslandPrerequisiteContract.PACKAGE_NAME
        ) {
            return MagicIslandPrerequisiteStatus.Missing
        }
        if (!snapshot.applicationEnabled) {
            return MagicIslandPrerequisiteStatus.Disabled(
                target = MagicIslandDisabledTarget.APPLICATION,
                versionCode = snapshot.versionCode,
            )
        }

        val castingServices = snapshot.services.filter { service ->
            service.className == MagicIslandPrerequisiteContract.CASTING_SERVICE_CLASS_NAME
        }
        when {
            // No casting service, or an ambiguous duplicate, counts as not found.
            castingServices.size != 1 -> {
                // If a system app has never been updated and has no casting service, it gives
                // ObsoleteSystemStub. An updated system app or a user install with no casting
                // service gives CastingServiceMissing.
                if (snapshot.isSystemApplication && !snapshot.isUpdatedSystemApplication) {
                    return MagicIslandPrerequisiteStatus.ObsoleteSystemStub(
                        snapshot.versionCode,
                    )
                }
                return MagicIslandPrerequisiteStatus.CastingServiceMissing(
                    snapshot.versionCode,
                )
            }
            !castingServices.single().enabled ->
                return MagicIslandPrerequisiteStatus.Disabled(
                    target = MagicIslandDisabledTarget.CASTING_SERVICE,
                    versionCode = snapshot.versionCode,
                )
            // A service that is present and enabled but not exported is reported the same as a
            // missing one.
            !castingServices.single().exported ->
                return MagicIslandPrerequisiteStatus.CastingServiceMissing(
                    snapshot.versionCode,
                )
        }

        // This is reached only with exactly one enabled, exported casting service. The comparison
        // is strict, so a version equal to the minimum is Ready.
        if (snapshot.versionCode < MagicIslandPrerequisiteContract.MINIMUM_VERSION_CODE) {
            return MagicIslandPrerequisiteStatus.TooOld(snapshot.versionCode)
        }
        return MagicIslandPrerequisiteStatus.Ready(snapshot.versionCode)
    }
}
