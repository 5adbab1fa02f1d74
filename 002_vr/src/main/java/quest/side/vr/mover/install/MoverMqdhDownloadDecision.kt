/*
 * Outcome of checking a download callback: an approved download, or a rejection carrying its
 * reason and policy diagnostics.
 */
package quest.side.vr.mover.install

sealed interface MoverMqdhDownloadDecision {
    data class Accepted(
        val download: MoverMqdhApprovedDownload,
    ) : MoverMqdhDownloadDecision

    data class Rejected(
        val reason: MoverMqdhDownloadRejectionReason,
        val policy: MoverMqdhDownloadPolicyDiagnostics,
        val uriComparison: MoverMqdhUriComparison? = null,
    ) : MoverMqdhDownloadDecision
}
