/*
 * Maps timeouts, interrupts and stream errors to transport failures by whether the target shell
 * had started. State leaves AUTHENTICATING once, by compare-and-set, so a start and a cancel
 * racing each other cannot both succeed.
 */
package quest.side.vr.devicecontrols

import java.util.concurrent.atomic.AtomicReference

/** Tracks whether a command got past authentication to the target shell. */
internal class AdbTargetCommandPhase {
    private val state = AtomicReference(State.AUTHENTICATING)

    /**
     * False once cancelled or already started, so at most one caller gets past authentication.
     */
    fun tryStartTarget(): Boolean = state.compareAndSet(State.AUTHENTICATING, State.TARGET_STARTED)

    fun timeoutFailure(): AdbTransportFailure =
        cancelBeforeTarget(AdbTransportFailure.OPERATION_TIMED_OUT)

    fun interruptedFailure(): AdbTransportFailure =
        cancelBeforeTarget(AdbTransportFailure.STREAM_FAILED)

    /**
     * Until the shell starts, a stream error is reported as a connection failure.
     */
    fun streamFailure(): AdbTransportFailure = when (state.get()) {
        State.TARGET_STARTED -> AdbTransportFailure.STREAM_FAILED
        State.AUTHENTICATING,
        State.CANCELLED_BEFORE_TARGET -> AdbTransportFailure.CONNECTION_FAILED
    }

    private fun cancelBeforeTarget(failureAfterTarget: AdbTransportFailure): AdbTransportFailure =
        when {
            state.compareAndSet(State.AUTHENTICATING, State.CANCELLED_BEFORE_TARGET) ->
                AdbTransportFailure.CONNECTION_FAILED
            // Once the target shell was started the command may already have run.
            state.get() == State.TARGET_STARTED -> failureAfterTarget
            else -> AdbTransportFailure.CONNECTION_FAILED
        }

    private enum class State {
        AUTHENTICATING,
        TARGET_STARTED,
        CANCELLED_BEFORE_TARGET
    }
}
