package quest.side.vr.devicecontrols.recovery

import android.os.SystemProperties
import quest.side.vr.devicecontrols.AdbAuthorizationRetentionMode
import quest.side.vr.devicecontrols.DeviceControlRecoveryProofProtocol

/** The rules recovery and installer pairing agree on: endpoints, requests, candidates and proofs. */
internal object AdbRecoveryContracts {
    private const val LEGACY_HOST = "127.0.0.1"
    private const val LEGACY_PORT = 5555
    /** adbd's TCP port as the device reports it; unset means the legacy 5555. */
    private const val ADB_TCP_PORT_PROPERTY = "service.adb.tcp.port"
    private const val SHELL_UID = "2000"
    private val pairingSecretPattern = Regex("^[A-Fa-f0-9]{6,128}$")
    private val proofKeys = setOf("SQ_UID", "SQ_MODEL", "SQ_NONCE", "SQ_END")

    fun legacyCompatibilityEndpoint(): AdbEndpoint {
        val port = runCatching { SystemProperties.getInt(ADB_TCP_PORT_PROPERTY, LEGACY_PORT) }
            .getOrDefault(LEGACY_PORT)
        return AdbEndpoint(LEGACY_HOST, port.takeIf { it in 1..65535 } ?: LEGACY_PORT)
    }

    fun isLegacyCompatibilityEndpoint(endpoint: AdbEndpoint): Boolean =
        endpoint == legacyCompatibilityEndpoint()

    /**
     * No extra at all is NotRequested. The service name must be a valid proof id, the secret hex,
     * the recovery proof 64 lowercase hex digits; a missing policy is RETENTION_POLICY_REQUIRED.
     */
    fun parseInstallerPairingRequest(
        requestedServiceName: String?,
        secretHex: String?,
        recoveryProofHex: String?,
        retentionPolicy: String?,
    ): InstallerPairingRequest {
        if (requestedServiceName == null && secretHex == null && recoveryProofHex == null && retentionPolicy == null) {
            return InstallerPairingRequest.NotRequested
        }
        val serviceName = requestedServiceName?.takeIf(DeviceControlRecoveryProofProtocol::isValidProofId)
        if (serviceName == null ||
            secretHex == null || !pairingSecretPattern.matches(secretHex) ||
            recoveryProofHex == null || !DeviceControlRecoveryProofProtocol.isValidSecret(recoveryProofHex)
        ) {
            return InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.INVALID_REQUEST, serviceName)
        }
        if (retentionPolicy == null) {
            return InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.RETENTION_POLICY_REQUIRED, serviceName)
        }
        val mode = AdbAuthorizationRetentionMode.fromInstallerToken(retentionPolicy)
            ?: return InstallerPairingRequest.Invalid(InstallerPairingRequestFailure.INVALID_REQUEST, serviceName)
        return InstallerPairingRequest.Valid(serviceName, secretHex, recoveryProofHex, mode)
    }

    /** A resolved service counts only with the asked name, type and port, on this device itself. */
    fun isResolvedServiceCandidate(
        expectedName: String?,
        actualName: String?,
        expectedType: String,
        actualType: String?,
        host: String,
        port: Int,
        expectedPort: Int?,
        localAddresses: Set<String>,
        hostIsLoopback: Boolean,
    ): Boolean =
        (expectedName == null || expectedName == actualName) &&
            actualType?.trim('.') == expectedType.trim('.') &&
            port in 1..65535 && (expectedPort == null || expectedPort == port) &&
            normalizeHost(host).isNotEmpty() &&
            (hostIsLoopback || normalizeHost(host) in localAddresses)

    /** Drops brackets and an IPv6 scope, lowercase: "[FE80::1%wlan0]" gives "fe80::1". */
    fun normalizeHost(host: String): String =
        host.trim().removePrefix("[").removeSuffix("]").substringBefore('%').lowercase()

    /** The output of DeviceControlCommands.shellProof: the shell uid, a model, the token twice. */
    fun hasValidShellProof(output: String, expectedToken: String): Boolean {
        val values = mutableMapOf<String, String>()
        for (line in output.lineSequence().map(String::trim).filter { it.startsWith("SQ_") }) {
            val key = line.substringBefore('=', "")
            if (key !in proofKeys || values.put(key, line.substringAfter('=')) != null) return false
        }
        return values.keys == proofKeys &&
            values["SQ_UID"] == SHELL_UID &&
            values.getValue("SQ_MODEL").isNotBlank() &&
            values["SQ_NONCE"] == expectedToken &&
            values["SQ_END"] == expectedToken
    }
}
