package quest.side.vr.mover

import kotlinx.coroutines.delay

/**
 * After 25 seconds, aborts unless desktop controls engaged; the reason names the first stage that
 * never happened.
 */
private suspend fun MagicIslandMoverSession.startLockedWatchdog() {
    delay(25_000)
    if (running && !desktopControlActive) {
        val reason = when {
            !controlStarted -> "Magic Island did not connect to the headset-only Mover socket."
            !firstVideoObserved.get() -> "Magic Island connected, but no video frame arrived for Mover controls."
            else -> "Magic Island video started, but desktop controls did not engage."
        }
        abortTransport(reason)
    }
}
