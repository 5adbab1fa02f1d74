/*
 * Runs a shell command or a caller's callback over a new ADB connection, but only after the device
 * shell answers a nonce challenge correctly for one of the app's recovery proofs. executeTarget
 * loads candidate proofs, builds an isolated connection manager, connects, tries each proof's
 * challenge until one validates, then runs the target under whatever time is left of one overall
 * deadline. Exceptions are mapped to AdbTransportFailure values, with AdbTargetCommandPhase
 * deciding how a failure is classed around the start of the target. Proof secrets are zeroed and
 * the stream and connection closed in the finally block on every path that reaches the try.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import android.util.Log

import io.github.muntashirakon.adb.AdbAuthenticationFailedException
import io.github.muntashirakon.adb.AdbPairingRequiredException
import io.github.muntashirakon.adb.AdbStream

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import quest.side.vr.devicecontrols.recovery.AdbEndpoint

/**
 * Creates fresh, isolated LibAdb sessions.
 */
internal object DeviceControlTransport {
    /**
     * Passes a callback to executeTarget that reads the shell output as UTF-8 until the command's
     * completion marker or character limit, then converts the generic result into
     * AdbTransportResult.
     */
    fun execute(
        context: Context,
        endpoint: AdbEndpoint,
        command: AdbShellCommand,
        proofRequirement: DeviceControlProofRequirement = DeviceControlProofRequirement.RuntimeCandidates,
        operationTimeoutMs: Long = AdbAuthenticationPolicy.STRICT_OPERATION_TIMEOUT_MS,
        authenticationMode: AdbAuthenticationMode = AdbAuthenticationMode.STRICT,
    ): AdbTransportResult {
        val result = executeTarget(
            context,
            endpoint,
            command.label,
            proofRequirement,
            operationTimeoutMs,
            authenticationMode,
        ) { session ->
            session.withStream("shell:${command.shell}") { stream ->
                InputStreamReader(stream.openInputStream(), StandardCharsets.UTF_8).use { reader ->
                    FramedAdbResponseReader.readUntil(
                        reader,
                        command.completionMarker,
                        command.maxOutputChars,
                    )
                }
            }
        }
        // Output is trimmed only on success and only when the command does not ask to keep
        // whitespace; failures carry the reason through unchanged.
        return when (result) {
            is AdbTargetTransportResult.Success -> AdbTransportResult.Success(
                if (command.preserveOutputWhitespace) result.value else result.value.trim(),
            )
            is AdbTargetTransportResult.Failure -> AdbTransportResult.Failure(result.reason)
        }
    }

    /**
     * The optional registerCancellation receives a closure that asynchronously closes the current
     * stream and disconnects, so a caller can abort from another thread.
     */
    fun <T> executeTarget(
        context: Context,
        endpoint: AdbEndpoint,
        label: String,
        proofRequirement: DeviceControlProofRequirement = DeviceControlProofRequirement.RuntimeCandidates,
        operationTimeoutMs: Long = AdbAuthenticationPolicy.STRICT_OPERATION_TIMEOUT_MS,
        authenticationMode: AdbAuthenticationMode = AdbAuthenticationMode.STRICT,
        registerCancellation: ((() -> Unit) -> Unit)? = null,
        target: (AuthenticatedAdbSession) -> T,
    ): AdbTargetTransportResult<T> {
        // A zero or negative budget fails at once, before any proof is read or connection made.
        if (operationTimeoutMs <= 0) return AdbTargetTransportResult.Failure(
            AdbTransportFailure.OPERATION_TIMED_OUT,
        )
        val transportConfig = AdbAuthenticationPolicy.transportConfig(endpoint, authenticationMode)
        // The deadline starts before proof loading and manager creation, so that work also counts
        // against the budget.
        val operationDeadline = DeviceHostOperationDeadline.start(operationTimeoutMs)
        // For an exact proof the id and secret are checked, and the secret is copied with copyOf,
        // so the zeroing in finally clears the copy rather than the caller's array.
        val proofs = runCatching<List<DeviceControlRecoveryProof>> {
            when (proofRequirement) {
                DeviceControlProofRequirement.RuntimeCandidates ->
                    DeviceControlRecoveryProofStore.readCandidates(context.applicationContext)
                is DeviceControlProofRequirement.Exact ->
                    proofRequirement.proof.also { proof ->
                        require(
                            DeviceControlRecoveryProofProtocol.isValidProofId(proof.id) &&
                                DeviceControlRecoveryProofProtocol.isValidSecret(proof.secret),
                        ) { "Invalid exact Device Controls recovery proof" }
                    }.let { proof -> listOf(DeviceControlRecoveryProof(proof.id, proof.secret.copyOf())) }
            }
        }.getOrElse { error ->
            Log.e(TAG, "Installer-provisioned recovery proof is unavailable", error)
            // Any failure while getting proofs, including the require check above, is reported as
            // IDENTITY_UNAVAILABLE.
            return AdbTargetTransportResult.Failure(AdbTransportFailure.IDENTITY_UNAVAILABLE)
        }

        // If the manager cannot be built the loaded secrets are zeroed here, because the
        // try/finally that normally clears them has not been entered yet.
        val manager = runCatching { DeviceControlConnectionManager.createIsolated(context.applicationContext) }
            .getOrElse { error ->
                proofs.forEach { proof -> proof.secret.fill(0) }
                Log.e(TAG, "ADB identity initialization failed", error)
                return AdbTargetTransportResult.Failure(AdbTransportFailure.IDENTITY_UNAVAILABLE)
            }
        // Setup uses the smaller of the policy timeout and the whole budget; for example a policy
        // of 10000 ms and a budget of 3000 ms gives 3000 ms.
        manager.setTimeout(
            minOf(transportConfig.libAdbTimeoutMs, operationTimeoutMs),
            TimeUnit.MILLISECONDS,
        )
        manager.setThrowOnUnauthorised(transportConfig.throwOnUnauthorised)
        // The holder is shared with the session; getAndSet(null) takes the stream out, so a later
        // run of this action finds null and closes nothing.
        val stream = AtomicReference<AdbStream?>(null)
        val streamCancellation = AdbOperationDeadline.closeOnce { stream.getAndSet(null)?.close() }
        val disconnectCancellation = AdbOperationDeadline.closeOnce { manager.disconnect() }
        registerCancellation?.invoke {
            AdbOperationDeadline.closeAsync(streamCancellation, disconnectCancellation)
        }
        val commandPhase = AdbTargetCommandPhase()
        val session = AuthenticatedAdbSession(manager, stream)
        return try {
            // Setup is capped by the policy's operation deadline and by the time left; a null
            // remainder means the budget is spent and throws a timeout, handled below.
            val setupDeadline = minOf(
                transportConfig.operationDeadlineMs,
                operationDeadline.remainingMs()
                    ?: throw AdbOperationTimedOutException(),
            )
            AdbOperationDeadline.run(
                setupDeadline,
                listOf(streamCancellation, disconnectCancellation),
            ) {
                // A false return from connect becomes a failure whose type AdbAuthenticationPolicy
                // picks from the transport config.
                if (!manager.connect(endpoint.host, endpoint.port)) throw AdbConnectionFailedException()
                var shellAuthorized = false
                // Each proof gets a fresh nonce and the first valid response ends the loop; an
                // empty proof list leaves shellAuthorized false and the shell is rejected.
                for (proof in proofs) {
                    val challenge = DeviceControlRecoveryProofProtocol.newNonce()
                    val response = runShell(
                        session,
                        DeviceControlRecoveryProofProtocol.challengeCommand(
                            applicationId = context.packageName,
                            proofId = proof.id,
                            nonce = challenge,
                        ),
                    )
                    if (DeviceControlRecoveryProofProtocol.hasValidResponse(
                            output = response,
                            expectedNonce = challenge,
                            secret = proof.secret,
                        )
                    ) {
                        shellAuthorized = true
                        break
                    }
                }
                if (!shellAuthorized) throw AdbShellProofRejectedException()
            }
            // The target phase gets all remaining overall time, not capped by the policy deadline,
            // and the LibAdb timeout is reset to match.
            val commandDeadline = operationDeadline.remainingMs()
                ?: throw AdbOperationTimedOutException()
            manager.setTimeout(commandDeadline, TimeUnit.MILLISECONDS)
            val value = AdbOperationDeadline.run(
                commandDeadline,
                listOf(streamCancellation, disconnectCancellation),
            ) {
                // If the command phase refuses to start the target, the cancellation exception
                // falls to the generic Exception handler and is mapped through streamFailure.
                if (!commandPhase.tryStartTarget()) {
                    throw AdbTargetCommandCancelledException()
                }
                target(session)
            }
            AdbTargetTransportResult.Success(value)
        } catch (_: AdbAuthenticationFailedException) {
            AdbTargetTransportResult.Failure(AdbTransportFailure.AUTHENTICATION_REJECTED)
        } catch (_: AdbPairingRequiredException) {
            AdbTargetTransportResult.Failure(AdbTransportFailure.AUTHENTICATION_REJECTED)
        } catch (_: AdbConnectionFailedException) {
            AdbTargetTransportResult.Failure(
                AdbAuthenticationPolicy.connectionFailure(transportConfig),
            )
        } catch (_: AdbShellProofRejectedException) {
            AdbTargetTransportResult.Failure(AdbTransportFailure.SHELL_PROOF_REJECTED)
        } catch (_: AdbOperationCapacityException) {
            AdbTargetTransportResult.Failure(AdbTransportFailure.OPERATION_CAPACITY_EXHAUSTED)
        } catch (_: AdbOperationTimedOutException) {
            // The policy combines the transport config with the phase's own timeout classification
            // to pick the reported failure.
            val failure = AdbAuthenticationPolicy.timeoutFailure(
                transportConfig,
                commandPhase.timeoutFailure(),
            )
            // The message says "before target command" only when the failure is CONNECTION_FAILED,
            // and "after target command started" for every other failure.
            Log.e(TAG, "ADB operation timed out ${if (failure == AdbTransportFailure.CONNECTION_FAILED) "before target command" else "after target command started"}: $label")
            AdbTargetTransportResult.Failure(failure)
        } catch (error: InterruptedException) {
            // An interrupt is classed by the command phase in the same way as the other
            // exceptions.
            val failure = commandPhase.interruptedFailure()
            Log.e(TAG, "ADB operation interrupted ${if (failure == AdbTransportFailure.CONNECTION_FAILED) "before target command" else "after target command started"}: $label", error)
            AdbTargetTransportResult.Failure(failure)
        } catch (error: Exception) {
            // This catches every other exception, including those from the target callback and
            // AdbTargetCommandCancelledException.
            val failure = commandPhase.streamFailure()
            Log.e(TAG, "ADB operation failed ${if (failure == AdbTransportFailure.CONNECTION_FAILED) "before target command" else "after target command started"}: $label", error)
            AdbTargetTransportResult.Failure(failure)
        } finally {
            // Runs after success and every handled failure, so secrets never outlive the call and
            // the stream and connection are always released.
            proofs.forEach { proof -> proof.secret.fill(0) }
            AdbOperationDeadline.closeAsync(streamCancellation, disconnectCancellation)
        }
    }

    /**
     * Used for the challenge commands; unlike execute, it returns the framed output untrimmed, as
     * hasValidResponse receives it.
     */
    private fun runShell(session: AuthenticatedAdbSession, command: AdbShellCommand): String =
        session.withStream("shell:${command.shell}") { stream ->
            InputStreamReader(stream.openInputStream(), StandardCharsets.UTF_8).use { reader ->
                FramedAdbResponseReader.readUntil(
                    reader,
                    command.completionMarker,
                    command.maxOutputChars,
                )
            }
        }

    /**
     * These private exceptions act only as signals from the setup and target phases to the
     * matching catch blocks above.
     */
    private class AdbConnectionFailedException : Exception()
    private class AdbShellProofRejectedException : Exception()
    private class AdbTargetCommandCancelledException : Exception()

    private const val TAG = "MelreDorAdb"
}
