/*
 * Per-check flags from the download callback policy, attached to rejections.
 */
package quest.side.vr.mover.install

data class MoverMqdhDownloadPolicyDiagnostics(
    val urlAllowed: Boolean,
    val fileNameAllowed: Boolean,
    val pathFileNameConsistent: Boolean,
)
