/*
 * Brings up a local ADB connection that can prove shell access, first by checking endpoints that
 * are already listening and then, if needed, by switching on wireless debugging and probing TLS
 * connect services found by discovery. The three public recover functions differ only in proof
 * requirement, whether legacy foreground reauthorization is allowed, and whether the wireless
 * debugging setting may be written, and all of them call recoverWithProofRequirement. Each
 * endpoint check sends a shell command carrying a fresh random token through
 * DeviceControlTransport and maps the transport outcome to a LocalAdbRecoveryResult. One set of
 * rejected endpoints is passed between preflight, discovery and the TLS loop so that a failed
 * endpoint is not probed again. Every phase is bounded by elapsed-realtime deadlines cut from one
 * overall timeout.
 */
package quest.side.vr.devicecontrols.recovery

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import quest.side.vr.devicecontrols.AdbAuthenticationMode
import quest.side.vr.devicecontrols.AdbTransportFailure
import quest.side.vr.devicecontrols.AdbTransportResult
import quest.side.vr.devicecontrols.DeviceControlCommands
import quest.side.vr.devicecontrols.DeviceControlProofRequirement
import quest.side.vr.devicecontrols.DeviceControlProvisioningState
import quest.side.vr.devicecontrols.DeviceControlRecoveryProof
import quest.side.vr.devicecontrols.DeviceControlTransport

/**
 * Keeps no mutable fields: the rejected-endpoint set and the held failure are locals of each
 * recovery call.
 */
internal object LocalAdbRecovery {
    private const val LISTENER_SETTLE_MS = 900L
    private const val PREFLIGHT_TIMEOUT_MS = 6_000L
    private const val RECOVERY_TIMEOUT_MS = 35_000L
    /**
     * Equals the 6 000 ms preflight cap plus the 35 000 ms TLS phase cap, so with the default
     * budget neither phase is cut short by the overall deadline.
     */
    private const val DEFAULT_RECOVERY_OPERATION_TIMEOUT_MS = 41_000L
    private const val DISCOVERY_TIMEOUT_MS = 2_500L
    /**
     * Per-endpoint verification cap; remainingCandidateVerificationMs lowers it to whatever time
     * is left before a deadline.
     */
    private const val CANDIDATE_TRANSPORT_TIMEOUT_MS = 4_000L
    /**
     * An Int because isTcpReachable takes an Int timeout; remainingTcpTimeoutMs clamps to this
     * value.
     */
    private const val TCP_REACHABILITY_TIMEOUT_MS = 400
    /**
     * Service type handed to AdbEndpointDiscovery when looking for TLS connect endpoints.
     */
    private const val TLS_CONNECT_SERVICE = "_adb-tls-connect._tcp"

    /**
     * Runtime-candidate proof with no legacy reauthorization; passing
     * allowWirelessDebuggingRequest = false stops before the setting is written and returns
     * ApprovalRequired or a held shell-proof failure.
     */
    suspend fun recover(
        context: Context,
        operationTimeoutMs: Long = DEFAULT_RECOVERY_OPERATION_TIMEOUT_MS,
        allowWirelessDebuggingRequest: Boolean = true,
    ): LocalAdbRecoveryResult = recoverWithProofRequirement(
        context = context,
        proofRequirement = DeviceControlProofRequirement.RuntimeCandidates,
        allowLegacyReauthorization = false,
        operationTimeoutMs = operationTimeoutMs,
        allowWirelessDebuggingRequest = allowWirelessDebuggingRequest,
    )

    /**
     * The only entry point that allows the legacy reauthorization retry when preflight finds that
     * the legacy endpoint rejects authentication.
     */
    suspend fun recoverFromForegroundRestore(
        context: Context,
        operationTimeoutMs: Long = DEFAULT_RECOVERY_OPERATION_TIMEOUT_MS,
    ): LocalAdbRecoveryResult = recoverWithProofRequirement(
        context = context,
        proofRequirement = DeviceControlProofRequirement.RuntimeCandidates,
        allowLegacyReauthorization = true,
        operationTimeoutMs = operationTimeoutMs,
    )

    /**
     * Requires the exact proof built from proofId and secret, so the provisioning-availability
     * check in recoverWithProofRequirement, which applies only to RuntimeCandidates, is skipped.
     */
    suspend fun recoverForEnrollment(
        context: Context,
        proofId: String,
        secret: ByteArray,
        operationTimeoutMs: Long = DEFAULT_RECOVERY_OPERATION_TIMEOUT_MS,
    ): LocalAdbRecoveryResult = recoverWithProofRequirement(
        context = context,
        proofRequirement = DeviceControlProofRequirement.Exact(
            DeviceControlRecoveryProof(proofId, secret),
        ),
        allowLegacyReauthorization = false,
        operationTimeoutMs = operationTimeoutMs,
    )

    private suspend fun recoverWithProofRequirement(
        context: Context,
        proofRequirement: DeviceControlProofRequirement,
        allowLegacyReauthorization: Boolean,
        operationTimeoutMs: Long,
        allowWirelessDebuggingRequest: Boolean = true,
    ): LocalAdbRecoveryResult = withContext(Dispatchers.IO) {
        // A zero or negative budget throws IllegalArgumentException instead of returning a result.
        require(operationTimeoutMs > 0L) {
            "Recovery timeout must be positive"
        }
        val appContext = context.applicationContext
        // Without WRITE_SECURE_SETTINGS the adb_wifi_enabled write below cannot succeed, so
        // recovery stops before any network work.
        if (
            appContext.checkSelfPermission(
                android.Manifest.permission.WRITE_SECURE_SETTINGS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return@withContext LocalAdbRecoveryResult.PermissionMissing
        }
        // Only the RuntimeCandidates requirement is gated on provisioning state; an Exact
        // requirement carries its own proof.
        if (
            proofRequirement == DeviceControlProofRequirement.RuntimeCandidates &&
            !DeviceControlProvisioningState.isAvailable(appContext)
        ) {
            return@withContext LocalAdbRecoveryResult.Failed(
                AdbRecoveryFailure.IDENTITY_UNAVAILABLE,
            )
        }
        // Single absolute deadline; every later phase budget is taken as the minimum of this and
        // its own cap.
        val deadline = SystemClock.elapsedRealtime() + operationTimeoutMs

        // Shared with preflight, which adds the legacy endpoint on authentication rejection, and
        // with discovery, which adds unreachable and failed candidates.
        val rejectedEndpoints = linkedSetOf<AdbEndpoint>()
        // Preflight gets at most 6 s. With the default 41 s budget, that leaves about 35 s for the
        // TLS phase.
        val existingDeadline = minOf(
            deadline,
            SystemClock.elapsedRealtime() + PREFLIGHT_TIMEOUT_MS,
        )
        val preflightResult = verifyExistingEndpoint(
            context = appContext,
            proofRequirement = proofRequirement,
            rejectedEndpoints = rejectedEndpoints,
            deadlineMs = existingDeadline,
        )
        if (preflightResult is LocalAdbRecoveryResult.Ready) {
            return@withContext preflightResult
        }

        // The check that the legacy endpoint is in rejectedEndpoints tells whether the rejection
        // came from that endpoint and not from a TLS candidate. Otherwise AuthenticationRequired
        // ends recovery without a TLS attempt.
        if (preflightResult == LocalAdbRecoveryResult.AuthenticationRequired) {
            val legacyEndpoint = AdbRecoveryContracts.legacyCompatibilityEndpoint()
            if (
                allowLegacyReauthorization &&
                legacyEndpoint in rejectedEndpoints
            ) {
                val remainingMs = deadline - SystemClock.elapsedRealtime()
                if (remainingMs <= 0L) {
                    return@withContext LocalAdbRecoveryResult.Failed(
                        AdbRecoveryFailure.OPERATION_TIMED_OUT,
                    )
                }
                // Retries the legacy endpoint in LEGACY_FOREGROUND_REAUTHORIZATION mode with at
                // most 30 s. For example, a 41 s budget with 2 s spent in preflight gives min(30
                // 000, 39 000) = 30 000 ms.
                return@withContext verifyEndpoint(
                    context = appContext,
                    endpoint = legacyEndpoint,
                    endpointKind = AdbEndpointKind.LEGACY_5555_COMPATIBILITY,
                    proofRequirement = proofRequirement,
                    operationTimeoutMs = minOf(
                        30_000L,
                        remainingMs,
                    ),
                    authenticationMode = AdbAuthenticationMode.LEGACY_FOREGROUND_REAUTHORIZATION,
                )
            }
            return@withContext preflightResult
        }

        // Holds the preflight failure so it can be reported at the end if the TLS phase yields
        // nothing more specific; preflight's TLS_ENDPOINT_UNAVAILABLE, which only says that
        // nothing was found, is not held. IDENTITY_UNAVAILABLE and OPERATION_CAPACITY_EXHAUSTED
        // end recovery at once everywhere in this object.
        var tlsFailure = when (
            preflightResult
        ) {
            is LocalAdbRecoveryResult.Failed -> {
                if (
                    preflightResult.reason == AdbRecoveryFailure.IDENTITY_UNAVAILABLE ||
                    preflightResult.reason == AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED
                ) {
                    return@withContext preflightResult
                }
                preflightResult.takeUnless { it.reason == AdbRecoveryFailure.TLS_ENDPOINT_UNAVAILABLE }
            }

            else -> null
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            return@withContext LocalAdbRecoveryResult.Failed(
                AdbRecoveryFailure.OPERATION_TIMED_OUT,
            )
        }

        // With no local address, loopback included, there is nothing to connect to, so
        // WifiUnavailable is returned before the setting is touched.
        if (AdbEndpointDiscovery.localNetworkAddresses(includeLoopback = true).isEmpty()) {
            return@withContext LocalAdbRecoveryResult.WifiUnavailable
        }
        // A held shell-proof failure is reported in preference to ApprovalRequired because it
        // records that a proof was attempted and did not match.
        if (!allowWirelessDebuggingRequest) {
            return@withContext if (tlsFailure.isShellProofFailure()) {
                // The !! cannot throw, because isShellProofFailure is true only for a non-null
                // Failed.
                tlsFailure!!
            } else {
                LocalAdbRecoveryResult.ApprovalRequired
            }
        }
        // putInt returns false when the write fails, and runCatching turns any thrown exception,
        // such as a SecurityException, into false as well.
        val requested = runCatching {
            Settings.Global.putInt(
                appContext.contentResolver,
                "adb_wifi_enabled",
                1,
            )
        }.getOrDefault(false)
        if (!requested) {
            return@withContext LocalAdbRecoveryResult.Failed(
                AdbRecoveryFailure.WIRELESS_DEBUGGING_REQUEST_REJECTED,
            )
        }

        val tlsDeadline = minOf(
            deadline,
            SystemClock.elapsedRealtime() + RECOVERY_TIMEOUT_MS,
        )
        // When the overall deadline is close, the 900 ms settle is shortened. For example, 300 ms
        // left gives a 300 ms delay, and no time left skips the delay.
        val remainingSettleMs = tlsDeadline - SystemClock.elapsedRealtime()
        if (remainingSettleMs > 0L) {
            // Give the wireless debugging listener time to come up.
            delay(LISTENER_SETTLE_MS.coerceAtMost(remainingSettleMs))
        }
        // Endpoints rejected in preflight count as seen candidates, which later selects
        // TLS_ENDPOINT_UNAVAILABLE over TLS_PORT_UNAVAILABLE.
        var hasSeenCandidate =
            rejectedEndpoints.isNotEmpty()
        // Each pass discovers one TCP-reachable candidate not yet excluded, verifies it, then
        // pauses before the next discovery.
        while (SystemClock.elapsedRealtime() < tlsDeadline) {
            val candidate = findDynamicTlsCandidate(
                context = appContext,
                excludedEndpoints = rejectedEndpoints,
                deadlineMs = tlsDeadline,
            )
            if (candidate != null) {
                // The deadline can pass while discovery is running; in that case the loop ends
                // without verifying the candidate.
                val candidateTimeoutMs = remainingCandidateVerificationMs(tlsDeadline)
                    ?: break
                val result = verifyEndpoint(
                    context = appContext,
                    endpoint = candidate,
                    endpointKind = AdbEndpointKind.DYNAMIC_TLS,
                    proofRequirement = proofRequirement,
                    operationTimeoutMs = candidateTimeoutMs,
                )
                // Ready and AuthenticationRequired end recovery at once. Only Failed results let
                // the loop go on to another endpoint.
                when (result) {
                    is LocalAdbRecoveryResult.Ready -> return@withContext result
                    LocalAdbRecoveryResult.AuthenticationRequired -> {
                        return@withContext result
                    }

                    is LocalAdbRecoveryResult.Failed -> {
                        if (
                            result.reason == AdbRecoveryFailure.IDENTITY_UNAVAILABLE ||
                            result.reason == AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED
                        ) {
                            return@withContext result
                        }
                        // A failed candidate is excluded from later discovery passes, so the next
                        // pass moves on to a different endpoint.
                        rejectedEndpoints += candidate
                        // Once a shell-proof failure is held, only another shell-proof failure
                        // replaces it; any other reason overwrites a non-shell-proof failure. For
                        // example, held SHELL_PROOF_FAILED followed by TRANSPORT_FAILED keeps
                        // SHELL_PROOF_FAILED.
                        if (
                            result.reason == AdbRecoveryFailure.SHELL_PROOF_FAILED ||
                            !tlsFailure.isShellProofFailure()
                        ) {
                            tlsFailure = result
                        }
                    }

                    // verifyEndpoint returns only Ready, AuthenticationRequired or Failed; these
                    // branches exist to keep the when exhaustive.
                    LocalAdbRecoveryResult.ApprovalRequired,
                    LocalAdbRecoveryResult.WifiUnavailable,
                    LocalAdbRecoveryResult.PermissionMissing,
                        -> Unit
                }
                hasSeenCandidate = true
            }
            // Pauses up to 350 ms between passes, cut to the time left so the loop does not
            // overrun tlsDeadline.
            val remaining = tlsDeadline - SystemClock.elapsedRealtime()
            if (remaining > 0L) {
                delay(350L.coerceAtMost(remaining))
            }
        }

        // Reads the setting back. A value other than 1, or a failed read, means the request is not
        // active.
        val requestActive = runCatching {
            Settings.Global.getInt(
                appContext.contentResolver,
                "adb_wifi_enabled",
                0,
            ) == 1
        }.getOrDefault(false)
        // Precedence: timeout first, then an inactive request, then the held failure, then whether
        // any candidate was ever seen.
        return@withContext when {
            SystemClock.elapsedRealtime() >= deadline ->
                LocalAdbRecoveryResult.Failed(AdbRecoveryFailure.OPERATION_TIMED_OUT)

            !requestActive -> LocalAdbRecoveryResult.ApprovalRequired
            tlsFailure != null -> tlsFailure
            hasSeenCandidate -> LocalAdbRecoveryResult.Failed(
                AdbRecoveryFailure.TLS_ENDPOINT_UNAVAILABLE,
            )

            else -> LocalAdbRecoveryResult.Failed(
                AdbRecoveryFailure.TLS_PORT_UNAVAILABLE,
            )
        }
    }

    /**
     * Public preflight with the runtime-candidate proof and a 6 s budget; the rejected-endpoint
     * set it fills is discarded.
     */
    suspend fun verifyExistingEndpoint(context: Context): LocalAdbRecoveryResult =
        verifyExistingEndpoint(
            context = context,
            proofRequirement = DeviceControlProofRequirement.RuntimeCandidates,
            rejectedEndpoints = mutableSetOf(),
            deadlineMs = SystemClock.elapsedRealtime() + PREFLIGHT_TIMEOUT_MS,
        )

    /**
     * Tries the legacy endpoint first, then dynamic TLS candidates, and merges their non-terminal
     * failures.
     */
    internal suspend fun verifyExistingEndpoint(
        context: Context,
        proofRequirement: DeviceControlProofRequirement,
        rejectedEndpoints: MutableSet<AdbEndpoint>,
        deadlineMs: Long,
    ): LocalAdbRecoveryResult = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Best non-terminal outcome so far, chosen through preferredFailure once a dynamic result
        // exists.
        var failure: LocalAdbRecoveryResult? = null
        val legacyEndpoint = AdbRecoveryContracts.legacyCompatibilityEndpoint()
        // The legacy endpoint is verified only if a TCP connect succeeds within min(400 ms, time
        // left). Otherwise it is skipped and only TLS candidates are tried.
        val legacyTcpTimeoutMs = remainingTcpTimeoutMs(deadlineMs)
        if (
            legacyTcpTimeoutMs != null &&
            AdbEndpointDiscovery.isTcpReachable(
                endpoint = legacyEndpoint,
                timeoutMs = legacyTcpTimeoutMs,
            )
        ) {
            // Reachability may use up the remaining time, so a lapsed deadline here is reported as
            // a timeout.
            val legacyTimeoutMs = remainingCandidateVerificationMs(deadlineMs)
                ?: return@withContext LocalAdbRecoveryResult.Failed(
                    AdbRecoveryFailure.OPERATION_TIMED_OUT,
                )
            val result = verifyEndpoint(
                context = appContext,
                endpoint = legacyEndpoint,
                endpointKind = AdbEndpointKind.LEGACY_5555_COMPATIBILITY,
                proofRequirement = proofRequirement,
                operationTimeoutMs = legacyTimeoutMs,
            )
            when (result) {
                is LocalAdbRecoveryResult.Ready -> return@withContext result
                is LocalAdbRecoveryResult.Failed -> {
                    if (
                        result.reason == AdbRecoveryFailure.IDENTITY_UNAVAILABLE ||
                        result.reason == AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED
                    ) {
                        return@withContext result
                    }
                    failure = result
                }

                // Records the legacy endpoint as the rejecting one for
                // recoverWithProofRequirement, and stops without trying TLS candidates.
                LocalAdbRecoveryResult.AuthenticationRequired -> {
                    rejectedEndpoints += legacyEndpoint
                    return@withContext result
                }

                LocalAdbRecoveryResult.ApprovalRequired,
                LocalAdbRecoveryResult.WifiUnavailable,
                LocalAdbRecoveryResult.PermissionMissing,
                    -> return@withContext result
            }
        }

        // A null result leaves failure unchanged.
        val dynamicResult = verifyDynamicTlsCandidates(
            context = appContext,
            proofRequirement = proofRequirement,
            rejectedEndpoints = rejectedEndpoints,
            deadlineMs = deadlineMs,
        )
        if (dynamicResult != null) {
            when (dynamicResult) {
                is LocalAdbRecoveryResult.Ready -> return@withContext dynamicResult
                is LocalAdbRecoveryResult.Failed -> {
                    if (
                        dynamicResult.reason == AdbRecoveryFailure.IDENTITY_UNAVAILABLE ||
                        dynamicResult.reason == AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED
                    ) {
                        return@withContext dynamicResult
                    }
                }

                LocalAdbRecoveryResult.AuthenticationRequired,
                LocalAdbRecoveryResult.ApprovalRequired,
                LocalAdbRecoveryResult.WifiUnavailable,
                LocalAdbRecoveryResult.PermissionMissing,
                    -> Unit
            }
            // Merges the dynamic outcome, including an AuthenticationRequired from a TLS
            // candidate, with any legacy failure by shell-proof-first precedence.
            failure = failure.preferredFailure(dynamicResult)
        }

        if (SystemClock.elapsedRealtime() >= deadlineMs) {
            return@withContext failure ?: LocalAdbRecoveryResult.Failed(
                AdbRecoveryFailure.TLS_ENDPOINT_UNAVAILABLE,
            )
        }

        // With no recorded outcome, preflight reports TLS_ENDPOINT_UNAVAILABLE, which
        // recoverWithProofRequirement does not hold as a failure.
        failure ?: LocalAdbRecoveryResult.Failed(
            reason = AdbRecoveryFailure.TLS_ENDPOINT_UNAVAILABLE,
        )
    }

    /**
     * A blocking loop: each discovery waits up to 2.5 s, and a found endpoint must pass a TCP
     * reachability check. Unreachable endpoints are added to the caller's set. Returns null when
     * discovery finds nothing or time runs out.
     */
    private fun findDynamicTlsCandidate(
        context: Context,
        excludedEndpoints: MutableSet<AdbEndpoint>,
        deadlineMs: Long,
    ): AdbEndpoint? {
        while (SystemClock.elapsedRealtime() < deadlineMs) {
            // coerceAtLeast keeps the timeout positive if the deadline passes between the loop
            // check and this computation.
            val discoveryTimeoutMs = minOf(
                DISCOVERY_TIMEOUT_MS,
                deadlineMs - SystemClock.elapsedRealtime(),
            ).coerceAtLeast(1L)
            val candidate = AdbEndpointDiscovery.discover(
                context = context,
                serviceType = TLS_CONNECT_SERVICE,
                excludedEndpoints = excludedEndpoints,
                timeoutMs = discoveryTimeoutMs,
                multicastLockTag = "MelreDorAdbConnect",
            ) ?: return null
            val remaining = remainingTcpTimeoutMs(deadlineMs) ?: return null
            if (
                AdbEndpointDiscovery.isTcpReachable(
                    endpoint = candidate,
                    timeoutMs = remaining,
                )
            ) return candidate
            excludedEndpoints += candidate
        }
        return null
    }

    /**
     * Delegates the attempt loop to AdbCandidateAttemptPolicy with a 4 s per-candidate cap.
     * Discovery and verification draw on the same deadline and the same rejected set.
     */
    private fun verifyDynamicTlsCandidates(
        context: Context,
        proofRequirement: DeviceControlProofRequirement,
        rejectedEndpoints: MutableSet<AdbEndpoint>,
        deadlineMs: Long,
    ): LocalAdbRecoveryResult? = AdbCandidateAttemptPolicy.attemptUntilDeadline(
        deadlineMs = deadlineMs,
        maxVerificationMs = CANDIDATE_TRANSPORT_TIMEOUT_MS,
        nowMs = SystemClock::elapsedRealtime,
        rejectedEndpoints = rejectedEndpoints,
        nextCandidate = { excluded ->
            findDynamicTlsCandidate(
                context = context,
                excludedEndpoints = excluded,
                deadlineMs = deadlineMs,
            )
        },
        verifyCandidate = { endpoint, candidateTimeoutMs ->
            verifyEndpoint(
                context = context,
                endpoint = endpoint,
                endpointKind = AdbEndpointKind.DYNAMIC_TLS,
                proofRequirement = proofRequirement,
                operationTimeoutMs = candidateTimeoutMs,
            )
        },
    )

    /**
     * Examples: 250 ms left gives 250, 5 s left gives 400, and no time left gives null.
     */
    private fun remainingTcpTimeoutMs(deadlineMs: Long): Int? {
        val remaining = deadlineMs - SystemClock.elapsedRealtime()
        if (remaining <= 0L) return null
        return minOf(TCP_REACHABILITY_TIMEOUT_MS.toLong(), remaining)
            .toInt()
            .coerceAtLeast(1)
    }

    /**
     * Examples: 10 s left gives 4 000 ms, 1.5 s left gives 1 500 ms, and no time left gives null.
     */
    private fun remainingCandidateVerificationMs(deadlineMs: Long): Long? {
        val remaining = deadlineMs - SystemClock.elapsedRealtime()
        if (remaining <= 0L) return null
        return minOf(CANDIDATE_TRANSPORT_TIMEOUT_MS, remaining)
    }

    /**
     * Extension on a nullable receiver so that held failures, which may be null, can be tested
     * directly; null gives false.
     */
    private fun LocalAdbRecoveryResult?.isShellProofFailure(): Boolean =
        this is LocalAdbRecoveryResult.Failed &&
                reason == AdbRecoveryFailure.SHELL_PROOF_FAILED

    /**
     * Precedence: shell-proof failure, then AuthenticationRequired, then the newer candidate. For
     * example, held TRANSPORT_FAILED with a candidate AuthenticationRequired gives
     * AuthenticationRequired.
     */
    private fun LocalAdbRecoveryResult?.preferredFailure(
        candidate: LocalAdbRecoveryResult,
    ): LocalAdbRecoveryResult = when {
        this == null -> candidate
        this.isShellProofFailure() -> this
        candidate.isShellProofFailure() -> candidate
        this is LocalAdbRecoveryResult.AuthenticationRequired -> this
        candidate is LocalAdbRecoveryResult.AuthenticationRequired -> candidate
        else -> candidate
    }

    private fun verifyEndpoint(
        context: Context,
        endpoint: AdbEndpoint,
        endpointKind: AdbEndpointKind,
        proofRequirement: DeviceControlProofRequirement,
        operationTimeoutMs: Long,
        authenticationMode: AdbAuthenticationMode = AdbAuthenticationMode.STRICT,
    ): LocalAdbRecoveryResult {
        // Twelve hex characters from a random UUID with the dashes removed, so each check expects
        // its own new token.
        val proofToken = UUID.randomUUID()
            .toString()
            .replace("-", "")
            .take(12)
        val result = DeviceControlTransport.execute(
            context = context,
            endpoint = endpoint,
            command = DeviceControlCommands.shellProof(proofToken),
            proofRequirement = proofRequirement,
            operationTimeoutMs = operationTimeoutMs,
            authenticationMode = authenticationMode,
        )
        // Maps every transport outcome to a recovery result. Terminal reasons keep their identity,
        // and connection and stream failures merge into one.
        return when (result) {
            is AdbTransportResult.Success -> {
                if (
                    AdbRecoveryContracts.hasValidShellProof(
                        output = result.output,
                        expectedToken = proofToken,
                    )
                ) {
                    LocalAdbRecoveryResult.Ready(
                        endpoint = endpoint,
                        endpointKind = endpointKind,
                    )
                } else {
                    // The transport succeeded but the output lacks the expected token; this is
                    // reported the same way as a transport-level SHELL_PROOF_REJECTED.
                    LocalAdbRecoveryResult.Failed(
                        reason = AdbRecoveryFailure.SHELL_PROOF_FAILED,
                    )
                }
            }

            is AdbTransportResult.Failure -> when (result.reason) {
                AdbTransportFailure.IDENTITY_UNAVAILABLE ->
                    LocalAdbRecoveryResult.Failed(
                        reason = AdbRecoveryFailure.IDENTITY_UNAVAILABLE,
                    )

                // Becomes AuthenticationRequired, which ends recovery in both preflight and the
                // TLS loop.
                AdbTransportFailure.AUTHENTICATION_REJECTED ->
                    LocalAdbRecoveryResult.AuthenticationRequired
                AdbTransportFailure.SHELL_PROOF_REJECTED ->
                    LocalAdbRecoveryResult.Failed(
                        reason = AdbRecoveryFailure.SHELL_PROOF_FAILED,
                    )

                // Connection and stream failures both become TRANSPORT_FAILED, which the TLS loop
                // treats as a failure of that candidate and moves on.
                AdbTransportFailure.CONNECTION_FAILED,
                AdbTransportFailure.STREAM_FAILED,
                    ->
                    LocalAdbRecoveryResult.Failed(
                        reason = AdbRecoveryFailure.TRANSPORT_FAILED,
                    )

                AdbTransportFailure.OPERATION_TIMED_OUT ->
                    LocalAdbRecoveryResult.Failed(
                        reason = AdbRecoveryFailure.OPERATION_TIMED_OUT,
                    )
                AdbTransportFailure.OPERATION_CAPACITY_EXHAUSTED ->
                    LocalAdbRecoveryResult.Failed(
                        reason = AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED,
                    )
            }
        }
    }

}
