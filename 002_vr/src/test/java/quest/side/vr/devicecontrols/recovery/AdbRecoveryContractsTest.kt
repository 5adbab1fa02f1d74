/*
 * Checks three parsers of AdbRecoveryContracts: the installer pairing request built from four
 * optional extras, the filter that accepts a resolved network service, and the check of a shell's
 * printed proof. Each test starts from one good input and then changes a single field, so each
 * failing assertion points at the one rule that field breaks.
 */
package quest.side.vr.devicecontrols.recovery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdbRecoveryContractsTest {
    /**
     * Sixty-four lowercase characters; the uppercase copy of it below must be refused, so case
     * matters.
     */
    private val proof = "ab".repeat(32)

    /**
     * The defaults form a request that parses as Valid, and each test overrides one argument to
     * show which failure it brings.
     */
    private fun parse(service: String? = "svc1", secret: String? = "123456", recovery: String? = proof, policy: String? = "DEFAULT_EXPIRY_V1") =
        AdbRecoveryContracts.parseInstallerPairingRequest(service, secret, recovery, policy)

    @Test
    fun pairingRequestsNeedEveryExtraWellFormed() {
        // All four extras absent means no request at all, not an invalid one.
        assertEquals(InstallerPairingRequest.NotRequested, parse(null, null, null, null))
        assertTrue(parse() is InstallerPairingRequest.Valid)
        // A missing policy has a failure of its own, and the service name is still reported
        // because it parsed.
        assertEquals(InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.RETENTION_POLICY_REQUIRED, "svc1"), parse(policy = null))
        assertEquals(InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.INVALID_REQUEST, "svc1"), parse(policy = "FOREVER"))
        assertEquals(InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.INVALID_REQUEST, "svc1"), parse(recovery = proof.uppercase()))
        // A malformed service name comes back as null, while the other failures still carry the
        // parsed name.
        assertEquals(InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.INVALID_REQUEST, null), parse(service = "svc 1"))
        assertEquals(InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.INVALID_REQUEST, "svc1"), parse(secret = "12 34"))
    }

    @Test
    fun resolvedServicesCountOnlyOnThisDeviceWithTheAskedNameAndType() {
        // Every call asks for svc1 of a type written without the trailing dot, while the resolved
        // type has one, so that dot must not matter; the only local address given is 10.0.0.9.
        fun candidate(name: String = "svc1", type: String = "_adb-tls-pairing._tcp.", host: String = "10.0.0.9", loopback: Boolean = false) =
            AdbRecoveryContracts.isResolvedServiceCandidate("svc1", name, "_adb-tls-pairing._tcp", type, host, 37000, null, setOf("10.0.0.9"), loopback)
        assertTrue(candidate())
        // A loopback host passes even though it is not among the local addresses.
        assertTrue(candidate(host = "127.0.0.1", loopback = true))
        assertFalse(candidate(host = "10.0.0.8"))
        assertFalse(candidate(name = "svc2"))
        assertFalse(candidate(type = "_adb-tls-connect._tcp"))
        // The brackets, the uppercase letters and the zone after % are all dropped.
        assertEquals("fe80::1", AdbRecoveryContracts.normalizeHost("[FE80::1%wlan0]"))
    }

    @Test
    fun shellProofNeedsTheShellUidAModelAndTheTokenOnce() {
        // The proof lines are UID 2000, a model, the nonce, and an end marker that repeats it.
        val good = "SQ_UID=2000\nSQ_MODEL=Quest 3\nSQ_NONCE=abc123abc123\nSQ_END=abc123abc123"
        assertTrue(AdbRecoveryContracts.hasValidShellProof(good, "abc123abc123"))
        assertFalse(AdbRecoveryContracts.hasValidShellProof(good.replace("2000", "0"), "abc123abc123"))
        assertFalse(AdbRecoveryContracts.hasValidShellProof(good, "abc123abc124"))
        // A second end marker fails the proof, so the token may appear there only once.
        assertFalse(AdbRecoveryContracts.hasValidShellProof("$good\nSQ_END=abc123abc123", "abc123abc123"))
        // A blank model counts as no model.
        assertFalse(AdbRecoveryContracts.hasValidShellProof(good.replace("Quest 3", " "), "abc123abc123"))
    }
}
