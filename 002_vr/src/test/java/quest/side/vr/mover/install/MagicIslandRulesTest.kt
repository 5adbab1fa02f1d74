/*
 * Drives MagicIslandPrerequisiteEvaluator and MagicIslandApkValidationEvaluator with hand-built
 * package and APK snapshots and checks the status that each rule yields. The installed-package
 * cases vary the system and updated flags, the version and whether the casting service is
 * declared. The extracted-APK cases vary the declared services and the signer digests, checked
 * against a single trusted digest.
 */
package quest.side.vr.mover.install

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that decide whether the headset's casting service, or an extracted APK of it, will do. */
class MagicIslandRulesTest {
    /**
     * A service snapshot with both flags true, which the tests treat as usable.
     */
    private val service = MagicIslandServiceSnapshot("com.oculus.magicislandcastingservice.CastingService", true, true)

    /**
     * The version defaults to the one that Ready expects; services come after it as varargs, so
     * calls that give a service must pass the version by position.
     */
    private fun installed(system: Boolean, updated: Boolean, version: Long = 839_205_053, vararg services: MagicIslandServiceSnapshot) =
        MagicIslandPrerequisiteEvaluator.evaluate(
            MagicIslandPackageSnapshot("com.oculus.magicislandcastingservice", version, true, system, updated, services.toList()),
        )

    @Test
    fun aSystemCopyWithoutTheServiceIsAStubUntilUpdatedAndAnOldOneWithItIsTooOld() {
        // Without the service, a system copy that has not been updated is a stub, while an updated
        // one reports the service as missing.
        assertEquals(MagicIslandPrerequisiteStatus.ObsoleteSystemStub(1), installed(system = true, updated = false, version = 1))
        assertEquals(MagicIslandPrerequisiteStatus.CastingServiceMissing(1), installed(system = true, updated = true, version = 1))
        // With the service present, version 1 is too old, while 839205053 on a non-system copy is
        // Ready.
        assertEquals(MagicIslandPrerequisiteStatus.TooOld(1), installed(system = true, updated = true, 1, service))
        assertEquals(MagicIslandPrerequisiteStatus.Ready(839_205_053), installed(system = false, updated = false, 839_205_053, service))
        // Ready turns into a signature failure once the APK check has rejected the APK, whatever
        // the rejection text says.
        assertEquals(
            MagicIslandPrerequisiteStatus.QueryFailed(MagicIslandQueryFailure.SIGNATURE_NOT_TRUSTED),
            MagicIslandPrerequisiteEvaluator.verifyReady(MagicIslandPrerequisiteStatus.Ready(839_205_053), MagicIslandApkValidation.Rejected("x")),
        )
    }

    @Test
    fun anExtractedApkNeedsOneUsableServiceAndATrustedSigner() {
        fun validate(services: List<MagicIslandServiceSnapshot>, signers: Set<String>) = MagicIslandApkValidationEvaluator.evaluate(
            MagicIslandApkSnapshot("com.oculus.magicislandcastingservice", 839_205_053, true, false, 29, services, signers),
            deviceSdkVersion = 32,
            trustedSignerSha256 = setOf("aa"),
        )
        // One trusted digest among several signers is enough, and Valid names the trusted one.
        assertEquals(MagicIslandApkValidation.Valid(839_205_053, "aa"), validate(listOf(service), setOf("bb", "aa")))
        // The same service listed twice counts as no usable service.
        assertEquals(
            MagicIslandApkValidation.Rejected("The extracted APK has no usable Magic Island CastingService."),
            validate(listOf(service, service), setOf("aa")),
        )
        assertEquals(
            MagicIslandApkValidation.Rejected("The extracted APK is not signed by the trusted Meta identity."),
            validate(listOf(service), setOf("bb")),
        )
    }
}
