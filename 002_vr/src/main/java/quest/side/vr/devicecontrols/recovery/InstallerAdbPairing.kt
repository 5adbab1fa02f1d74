/*
 * Pairs this device with an ADB TLS pairing service whose name, pairing secret, recovery proof and
 * retention policy arrive as Intent extras, then enrolls the recovery proof. pairIfRequested reads
 * and strips the extras, parses them, checks the retention mode and takes an operation lease
 * before calling pairValidRequest. That method takes a second, pairing-specific lease, discovers
 * the service, runs the pairing client off the main thread, verifies the proof, and commits
 * retention setup and proof storage. Every outcome becomes an InstallerAdbPairingResult, and
 * secret byte copies are zeroed once used.
 */
package quest.side.vr.devicecontrols.recovery

import android.content.Context
import android.content.Intent
import android.util.Log
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import quest.side.vr.devicecontrols.AdbAuthorizationRetentionPolicy
import quest.side.vr.devicecontrols.AdbOperationTimedOutException
import quest.side.vr.devicecontrols.DeviceControlConnectionManager
import quest.side.vr.devicecontrols.DeviceControlRecoveryProofStore
import quest.side.vr.devicecontrols.InstallerOperationAdmission

internal object InstallerAdbPairing {
    /**
     * Extra keys read by pairIfRequested, which removes each one from the Intent after reading it.
     */
    const val EXTRA_SERVICE_NAME = "quest.side.vr.extra.ADB_PAIRING_SERVICE"
    const val EXTRA_SECRET = "quest.side.vr.extra.ADB_PAIRING_SECRET"
    const val EXTRA_RECOVERY_PROOF_SECRET = "quest.side.vr.extra.DEVICE_CONTROLS_RECOVERY_PROOF"
    const val EXTRA_AUTHORIZATION_RETENTION_POLICY = "quest.side.vr.extra.ADB_AUTHORIZATION_RETENTION_POLICY"

    /**
     * Service type searched for in discovery; only a service of this type with the requested name
     * is paired with.
     */
    private const val SERVICE_TYPE = "_adb-tls-pairing._tcp"
    /**
     * The pairing run gets 15 seconds, each socket connect or read gets 15 seconds, and discovery
     * gets 20 seconds, so one request can take well over 35 seconds.
     */
    private const val PAIRING_TIMEOUT_MS = 15_000L
    private const val PAIRING_SOCKET_TIMEOUT_MS = 15_000
    private const val DISCOVERY_TIMEOUT_MS = 20_000L
    /**
     * Held by this singleton, so its limit applies across every concurrent call, on top of
     * InstallerOperationAdmission.
     */
    private val admission = InstallerPairingAdmission()
    private const val TAG = "MelreDorPairing"

    /**
     * Returns NotRequested when parsing reports no request and Failed for invalid input, an
     * unsupported retention mode or exhausted capacity; otherwise pairValidRequest decides the
     * result.
     */
    suspend fun pairIfRequested(
        context: Context,
        intent: Intent?,
    ): InstallerAdbPairingResult {
        val requestedServiceName = intent?.getStringExtra(EXTRA_SERVICE_NAME)
        val secret = intent?.getStringExtra(EXTRA_SECRET)
        val recoveryProofSecret = intent?.getStringExtra(EXTRA_RECOVERY_PROOF_SECRET)
        val retentionPolicy = intent?.getStringExtra(EXTRA_AUTHORIZATION_RETENTION_POLICY)
        // Removing the extras means a later call with the same Intent object can no longer read
        // the secrets.
        intent?.removeExtra(EXTRA_SERVICE_NAME)
        intent?.removeExtra(EXTRA_SECRET)
        intent?.removeExtra(EXTRA_RECOVERY_PROOF_SECRET)
        intent?.removeExtra(EXTRA_AUTHORIZATION_RETENTION_POLICY)
        return when (
            val request = AdbRecoveryContracts.parseInstallerPairingRequest(
                requestedServiceName = requestedServiceName,
                secretHex = secret,
                recoveryProofHex = recoveryProofSecret,
                retentionPolicy = retentionPolicy,
            )
        ) {
            InstallerPairingRequest.NotRequested -> InstallerAdbPairingResult.NotRequested
            is InstallerPairingRequest.Invalid -> InstallerAdbPairingResult.Failed(
                serviceName = request.serviceName,
                reason = when (request.reason) {
                    // Parse failures map one to one onto the pairing failure codes.
                    InstallerPairingRequestFailure.INVALID_REQUEST ->
                        InstallerAdbPairingFailure.INVALID_REQUEST
                    InstallerPairingRequestFailure.RETENTION_POLICY_REQUIRED ->
                        InstallerAdbPairingFailure.RETENTION_POLICY_REQUIRED
                },
            )
            is InstallerPairingRequest.Valid ->
                if (!AdbAuthorizationRetentionPolicy.isModeSupportedForPackage(
                        request.retentionMode,
                        context.applicationContext.packageName,
                    )
                ) {
                    // An unsupported retention mode for this package fails before any lease is
                    // taken or network work starts.
                    InstallerAdbPairingResult.Failed(
                        serviceName = request.serviceName,
                        reason = InstallerAdbPairingFailure.RETENTION_POLICY_FAILED,
                    )
                } else {
                    // A null lease means no operation slot is free; use closes the lease once
                    // pairValidRequest returns or throws.
                    InstallerOperationAdmission.tryAcquire()?.use {
                        pairValidRequest(context = context, request = request)
                    } ?: InstallerAdbPairingResult.Failed(
                        serviceName = request.serviceName,
                        reason = InstallerAdbPairingFailure.OPERATION_CAPACITY_EXHAUSTED,
                    )
                }
        }
    }

    /**
     * Two stages: the blocking transport stage yields a host and port or a failure code, then the
     * enrollment stage proves and stores the recovery secret.
     */
    private suspend fun pairValidRequest(
        context: Context,
        request: InstallerPairingRequest.Valid,
    ): InstallerAdbPairingResult {
        // This second gate limits pairings specifically, separate from the general operation slot
        // already held by the caller.
        val lease = admission.tryAcquire()
            ?: return InstallerAdbPairingResult.Failed(
                serviceName = request.serviceName,
                reason = InstallerAdbPairingFailure.OPERATION_CAPACITY_EXHAUSTED,
            )
        // Once the pairing runner owns the lease, it is responsible for closing it.
        val leaseTransferredToTransport = AtomicBoolean(false)
        val transportResult = try {
            // Runs the blocking discovery and socket work on the IO dispatcher; cancelling the
            // coroutine interrupts that thread.
            runInterruptible(Dispatchers.IO) {
                val appContext = context.applicationContext
                // A null target, for example when no matching service appears within 20 seconds,
                // ends the stage with SERVICE_NOT_FOUND.
                val target = AdbEndpointDiscovery.discover(
                    appContext,
                    SERVICE_TYPE,
                    request.serviceName,
                    timeoutMs = DISCOVERY_TIMEOUT_MS,
                    multicastLockTag = "MelreDorAdbPairing",
                ) ?: return@runInterruptible InstallerAdbPairingTransportResult.Failed(
                    InstallerAdbPairingFailure.SERVICE_NOT_FOUND,
                )
                // A byte copy of the secret that is zeroed in the finally below whether or not the
                // client is created.
                val code = request.secret.toByteArray(Charsets.UTF_8)
                val client = try {
                    DeviceControlConnectionManager.createPairingClient(
                        context = appContext,
                        host = target.host,
                        port = target.port,
                        secret = code,
                        connectTimeoutMs = PAIRING_SOCKET_TIMEOUT_MS,
                        readTimeoutMs = PAIRING_SOCKET_TIMEOUT_MS,
                    )
                } catch (_: Exception) {
                    // Any failure while building the client is reported as IDENTITY_UNAVAILABLE,
                    // with no log entry.
                    return@runInterruptible InstallerAdbPairingTransportResult.Failed(
                        InstallerAdbPairingFailure.IDENTITY_UNAVAILABLE,
                    )
                } finally {
                    code.fill(0)
                }
                try {
                    // Marked before the call, so even if run throws, the lease is not closed here
                    // a second time.
                    leaseTransferredToTransport.set(true)
                    InstallerPairingRunner.run(
                        client = client,
                        lease = lease,
                        timeoutMs = PAIRING_TIMEOUT_MS,
                    )
                    InstallerAdbPairingTransportResult.Ready(target.host, target.port)
                } catch (_: AdbOperationTimedOutException) {
                    InstallerAdbPairingTransportResult.Failed(
                        InstallerAdbPairingFailure.OPERATION_TIMED_OUT,
                    )
                } catch (_: SocketTimeoutException) {
                    InstallerAdbPairingTransportResult.Failed(
                        InstallerAdbPairingFailure.OPERATION_TIMED_OUT,
                    )
                } catch (cancelled: CancellationException) {
                    // Cancellation must propagate rather than turn into a failure result.
                    throw cancelled
                } catch (interrupted: InterruptedException) {
                    // An interrupt here comes from coroutine cancellation through
                    // runInterruptible, so it is rethrown as cancellation with the interrupt kept
                    // as its cause.
                    throw CancellationException("ADB pairing was interrupted").initCause(interrupted)
                } catch (error: Exception) {
                    // Any other exception is logged with the service name and reported as
                    // TRANSPORT_FAILED.
                    Log.e(TAG, "ADB pairing transport failed for service ${request.serviceName}", error)
                    InstallerAdbPairingTransportResult.Failed(
                        InstallerAdbPairingFailure.TRANSPORT_FAILED,
                    )
                }
            }
        } finally {
            // The lease is closed here only when the runner never received it: discovery failed,
            // client creation failed, or the block was cancelled before the hand-off.
            if (!leaseTransferredToTransport.get()) {
                lease.close()
            }
        }
        if (transportResult is InstallerAdbPairingTransportResult.Failed) {
            return InstallerAdbPairingResult.Failed(
                serviceName = request.serviceName,
                reason = transportResult.reason,
            )
        }
        // The stage yields only Failed or Ready, and Failed has already returned, so this cast
        // holds.
        val ready = transportResult as InstallerAdbPairingTransportResult.Ready
        // The recovery proof arrives as hex text and is used as its ASCII bytes; the finally below
        // zeroes them on every exit path.
        val recoveryProof = request.recoveryProofSecret.toByteArray(Charsets.US_ASCII)
        try {
            val proofVerified = try {
                // Only a Ready result counts as verified; any other result or a non-cancellation
                // exception gives false.
                LocalAdbRecovery.recoverForEnrollment(
                    context = context.applicationContext,
                    proofId = request.serviceName,
                    secret = recoveryProof,
                ) is LocalAdbRecoveryResult.Ready
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                Log.e(TAG, "Could not verify the staged Device Controls recovery proof", error)
                false
            }
            if (!proofVerified) {
                return InstallerAdbPairingResult.Failed(
                    serviceName = request.serviceName,
                    reason = InstallerAdbPairingFailure.PROOF_VERIFICATION_FAILED,
                )
            }
            // Retention preparation, proof commit and proof pruning are passed as lambdas; the
            // commit helper runs them and reports one of three outcomes.
            return when (
                val enrollmentCommit = InstallerAdbEnrollmentCommit.run(
                    prepareRetention = {
                        AdbAuthorizationRetentionPolicy.prepare(
                            context = context.applicationContext,
                            mode = request.retentionMode,
                            serviceName = request.serviceName,
                        )
                    },
                    commitProof = {
                        DeviceControlRecoveryProofStore.commitVerified(
                            context = context.applicationContext,
                            proofId = request.serviceName,
                            secret = recoveryProof,
                        )
                    },
                    pruneProofs = {
                        DeviceControlRecoveryProofStore.retainCurrentAndPrevious(
                            context = context.applicationContext,
                            currentProofId = request.serviceName,
                        )
                    },
                )
            ) {
                is InstallerAdbEnrollmentCommitResult.Ready -> InstallerAdbPairingResult.Paired(
                    serviceName = request.serviceName,
                    host = ready.host,
                    port = ready.port,
                    retentionState =
                        enrollmentCommit.retentionState,
                )
                // The device is already paired at this point, but a retention failure still makes
                // the overall result Failed.
                InstallerAdbEnrollmentCommitResult.RetentionFailed -> InstallerAdbPairingResult.Failed(
                    serviceName = request.serviceName,
                    reason = InstallerAdbPairingFailure.RETENTION_POLICY_FAILED,
                )
                is InstallerAdbEnrollmentCommitResult.ProofStorageFailed -> {
                    // A proof storage failure carries its own error, which is logged before it is
                    // mapped to PROOF_STORAGE_FAILED.
                    Log.e(
                        TAG,
                        "Could not commit Device Controls recovery proof",
                        enrollmentCommit.error,
                    )
                    InstallerAdbPairingResult.Failed(
                        serviceName = request.serviceName,
                        reason = InstallerAdbPairingFailure.PROOF_STORAGE_FAILED,
                    )
                }
            }
        } finally {
            // Runs on every exit from this block, including the early return after a failed
            // verification.
            recoveryProof.fill(0)
        }
    }

}
