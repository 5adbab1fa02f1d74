/*
 * Pairs a download URI with an expected file name that may be null.
 */
package quest.side.vr.mover.install

import java.net.URI

data class MoverMqdhApprovedDownload(
    val uri: URI,
    val expectedFileName: String?
)
