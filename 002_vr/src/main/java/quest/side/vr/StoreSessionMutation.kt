/*
 * One queued session change for an origin; a null seed clears it.
 */
package quest.side.vr

internal data class StoreSessionMutation(
    val revision: Long,
    val storeOrigin: String,
    val seed: StoreSessionSeed?,
)
