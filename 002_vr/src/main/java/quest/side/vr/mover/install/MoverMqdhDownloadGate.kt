/*
 * Ties a download callback to an earlier user navigation. armFromNavigation stores the
 * policy-approved URI of a main-frame navigation. consumeDownloadDecision takes that URI and
 * clears it, then accepts the callback only if it passes policy validation and its URI equals the
 * stored one. The stored URI is the only state, so arming must come before consuming, and each arm
 * allows at most one accepted download. clear drops the stored URI without consuming it.
 */
package quest.side.vr.mover.install

import java.net.URI

class MoverMqdhDownloadGate {
    private var pendingDownloadUri: URI? = null

    fun armFromNavigation(
        rawUrl: String,
        isForMainFrame: Boolean,
        hasUserGesture: Boolean,
    ): Boolean {
        // Subframe navigations return early and leave any earlier armed URI in place.
        if (!isForMainFrame) return false
        pendingDownloadUri = MoverMqdhWebPolicy.approveUserDownloadNavigation(
            rawUrl = rawUrl,
            isForMainFrame = true,
            hasUserGesture = hasUserGesture,
        )
        // Returns true only when policy approved the navigation; a rejected navigation also clears
        // any earlier armed URI.
        return pendingDownloadUri != null
    }

    fun consumeDownload(rawUrl: String, suggestedFileName: String?): MoverMqdhApprovedDownload? {
        return when (val decision = consumeDownloadDecision(rawUrl, suggestedFileName)) {
            is MoverMqdhDownloadDecision.Accepted -> decision.download
            is MoverMqdhDownloadDecision.Rejected -> null
        }
    }

    fun consumeDownloadDecision(
        rawUrl: String,
        suggestedFileName: String?,
    ): MoverMqdhDownloadDecision {
        val diagnostics = MoverMqdhWebPolicy.diagnoseDownloadCallback(rawUrl, suggestedFileName)
        // The armed navigation is single-use, whatever the outcome.
        val armedUri = pendingDownloadUri
        pendingDownloadUri = null
        if (armedUri == null) {
            return MoverMqdhDownloadDecision.Rejected(
                reason = MoverMqdhDownloadRejectionReason.NO_PENDING_USER_NAVIGATION,
                policy = diagnostics,
            )
        }
        val download = MoverMqdhWebPolicy.validateDownloadCallback(rawUrl, suggestedFileName)
            ?: return MoverMqdhDownloadDecision.Rejected(
                reason = MoverMqdhDownloadRejectionReason.CALLBACK_POLICY_REJECTED,
                policy = diagnostics,
            )
        // Compares whole URIs; on a mismatch, separate host (case-insensitive), path and query
        // flags show which part differed.
        if (download.uri != armedUri) {
            return MoverMqdhDownloadDecision.Rejected(
                reason = MoverMqdhDownloadRejectionReason.CALLBACK_URI_MISMATCH,
                policy = diagnostics,
                uriComparison = MoverMqdhUriComparison(
                    sameHost = download.uri.host.equals(armedUri.host, ignoreCase = true),
                    samePath = download.uri.rawPath == armedUri.rawPath,
                    sameQuery = download.uri.rawQuery == armedUri.rawQuery,
                ),
            )
        }
        return MoverMqdhDownloadDecision.Accepted(download)
    }

    fun clear() {
        pendingDownloadUri = null
    }
}
