/*
 * Pairs an approved download with an optional cookie header string.
 */
package quest.side.vr.mover.install

data class MoverMqdhDownloadRequest(
    val download: MoverMqdhApprovedDownload,
    val cookieHeader: String?,
)
