package quest.side.vr.devicecontrols.recovery

/**
 * Tries candidates until one is ready, the deadline passes, no candidate is left, or a result
 * stops further attempts. Returns the most relevant failure seen, or null if none was tried.
 */
internal object AdbCandidateAttemptPolicy {
    fun attemptUntilDeadline(
        deadlineMs: Long,
        maxVerificationMs: Long,
        nowMs: () -> Long,
        rejectedEndpoints: MutableSet<AdbEndpoint>,
        nextCandidate: (MutableSet<AdbEndpoint>) -> AdbEndpoint?,
        verifyCandidate: (AdbEndpoint, Long) -> LocalAdbRecoveryResult,
    ): LocalAdbRecoveryResult? {
        require(maxVerificationMs > 0L) { "Candidate verification timeout must be positive" }
        var lastFailure: LocalAdbRecoveryResult? = null

        while (nowMs() < deadlineMs) {
            val endpoint = nextCandidate(rejectedEndpoints) ?: break
            // Recomputed after nextCandidate, since choosing a candidate can use time; stop here
            // rather than verify with no budget left.
            val remainingMs = deadlineMs - nowMs()
            if (remainingMs <= 0L) break

            // Verification gets the smaller of the cap and what remains, e.g. cap 3000 ms with
            // 1200 ms left gives 1200 ms.
            val result = verifyCandidate(
                endpoint,
                minOf(maxVerificationMs, remainingMs),
            )

            when {
                result is LocalAdbRecoveryResult.Ready -> return result

                // Any result other than Ready or Failed ends the loop; AuthenticationRequired also
                // marks the endpoint rejected.
                result !is LocalAdbRecoveryResult.Failed -> {
                    if (result == LocalAdbRecoveryResult.AuthenticationRequired) {
                        rejectedEndpoints += endpoint
                    }
                    return result
                }

                // These failures end the attempt at once and leave the endpoint unrejected.
                result.reason == AdbRecoveryFailure.IDENTITY_UNAVAILABLE ||
                    result.reason == AdbRecoveryFailure.OPERATION_CAPACITY_EXHAUSTED ->
                    return result

                else -> {
                    // The rejected set is passed to nextCandidate on the next pass.
                    rejectedEndpoints += endpoint
                    // A shell-proof failure is not replaced by a later failure of another kind.
                    if (
                        result.reason == AdbRecoveryFailure.SHELL_PROOF_FAILED ||
                        !lastFailure.isShellProofFailure()
                    ) {
                        lastFailure = result
                    }
                }
            }
        }

        return lastFailure
    }

    private fun LocalAdbRecoveryResult?.isShellProofFailure(): Boolean =
        this is LocalAdbRecoveryResult.Failed &&
            reason == AdbRecoveryFailure.SHELL_PROOF_FAILED
}
