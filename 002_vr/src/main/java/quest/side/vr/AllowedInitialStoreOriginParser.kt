/*
 * Parses a configured string into a URI, giving null whenever construction throws.
 */
package quest.side.vr

import java.net.URI

internal object AllowedInitialStoreOriginParser : (String) -> URI? {
    override fun invoke(configured: String): URI? = try {
        URI(configured)
    } catch (e: Exception) {
        null
    }
}
