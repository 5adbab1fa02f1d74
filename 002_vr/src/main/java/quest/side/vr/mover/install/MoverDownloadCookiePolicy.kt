package quest.side.vr.mover.install

import java.net.URI

/**
 * Cookies are forwarded only when the destination is exactly the original URI.
 */
internal fun mayForwardDownloadCookie(original: URI, destination: URI): Boolean =
    original == destination
