/*
 * Records one active session id and every id it has displaced, so a caller can tell a new,
 * repeated, replacing or outdated session apart. claim decides the case and updates state in one
 * synchronized step; isActive only reads. clear forgets both the active id and the retired set, so
 * an id that was Stale can later claim as Initial again.
 */
package quest.side.vr.devicecontrols

/** Tracks which DeviceHost session is active; sessions it replaced are reported as stale. */
class DeviceHostSessionTracker {
    private var activeSessionId: String? = null
    private val retiredSessions = mutableSetOf<String>()

    sealed class Claim {
        object Initial : Claim()
        object Current : Claim()
        data class Replaced(val previousSessionId: String) : Claim()
        object Stale : Claim()
    }

    @Synchronized
    fun claim(sessionId: String): Claim {
        val active = activeSessionId
        return when {
            active == sessionId -> Claim.Current
            // Checked before the null case, so an id retired earlier stays Stale. Example:
            // claim("a") gives Initial, claim("b") gives Replaced("a"), then claim("a") gives
            // Stale.
            sessionId in retiredSessions -> Claim.Stale
            active == null -> {
                activeSessionId = sessionId
                Claim.Initial
            }
            else -> {
                retiredSessions += active
                activeSessionId = sessionId
                Claim.Replaced(active)
            }
        }
    }

    @Synchronized
    fun isActive(sessionId: String): Boolean = activeSessionId == sessionId

    @Synchronized
    fun clear() {
        activeSessionId = null
        retiredSessions.clear()
    }
}
