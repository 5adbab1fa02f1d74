/*
 * Holds the pure decision rules for automatic startup recovery, with no Android calls. Callers
 * pass in boot counts, stored flags and elapsed-realtime readings, and get back a yes/no answer or
 * a remaining time. remainingMs feeds needsFreshUserAttempt, so an attempt whose five-minute
 * window has run out counts the same as a finished one.
 */
package quest.side.vr.boot

/** Pure policy for the bounded automatic startup recovery. */
object BootStartupPolicy {
    /**
     * 5 * 60 * 1000 = 300,000 ms, which is five minutes; an attempt started at elapsed 10,000 has
     * time left until 310,000.
     */
    const val ATTEMPT_WINDOW_MS = 5 * 60 * 1000L
    const val COMMAND_TIMEOUT_MS = 90_000L
    const val RETRY_DELAY_MS = 5_000L

    /** True when the stored attempt is from another boot, finished, or out of time. */
    fun needsFreshUserAttempt(
        currentBoot: Int,
        attemptBoot: Int,
        finished: Boolean,
        startedAtElapsed: Long,
        nowElapsed: Long,
    ): Boolean = currentBoot != attemptBoot ||
        finished ||
        remainingMs(startedAtElapsed, nowElapsed) == 0L

    /**
     * True only when the stored attempt belongs to this boot, the explanation flag is already set,
     * no window has opened, and the state is one of the listed states; an unreadable boot count of
     * -1 gives false even if the stored boot is also -1.
     */
    fun shouldExplain(
        enabled: Boolean,
        currentBoot: Int,
        attemptBoot: Int,
        explanationAttempted: Boolean,
        windowOpened: Boolean,
        state: String,
    ): Boolean = enabled && currentBoot >= 0 && currentBoot == attemptBoot &&
        explanationAttempted && !windowOpened &&
        state in setOf(
            "waiting_continue",
            "connecting",
            "waiting_wifi",
            "waiting_approval",
            "resuming",
            "opening",
            "timed_out",
            "failed",
        )

    /** Recovery failure codes that are treated as terminal. */
    fun isTerminalRecoveryFailure(code: String): Boolean = code in setOf(
        "setup_required",
        "authentication_required",
        "authentication_rejected",
        "identity_unavailable",
        "shell_proof_failed",
        "shell_proof_rejected",
        "invalid_request",
        "shell_protocol_error",
    )

    /**
     * Uses the same boot guard as shouldExplain; recovery also needs a confirmation stored for
     * this boot and an attempt that has not finished.
     */
    fun canRecover(
        enabled: Boolean,
        currentBoot: Int,
        attemptBoot: Int,
        confirmed: Boolean,
        finished: Boolean,
    ): Boolean = enabled && currentBoot >= 0 && currentBoot == attemptBoot &&
        confirmed && !finished

    fun remainingMs(startedAtElapsed: Long, nowElapsed: Long): Long {
        // A negative start (the -1 default when nothing is stored) or a clock reading before the
        // start gives 0, which needsFreshUserAttempt treats as expired.
        if (startedAtElapsed < 0L || nowElapsed < startedAtElapsed) return 0L
        // With a start of 1,000 and now at 61,000, 300,000 - 60,000 leaves 240,000 ms; after
        // 301,000 the result clamps to 0.
        return (ATTEMPT_WINDOW_MS - (nowElapsed - startedAtElapsed)).coerceAtLeast(0L)
    }
}
