/*
 * Pairs a refresh token with a client id, passed as a mutation's seed.
 */
package quest.side.vr

internal data class StoreSessionSeed(
    val refreshToken: String,
    val clientId: String,
)
