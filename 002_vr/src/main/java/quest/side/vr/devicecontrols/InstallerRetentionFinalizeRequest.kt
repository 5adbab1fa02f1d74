/*
 * Outcomes of parsing a finalize Intent: absent, invalid with whichever values passed validation,
 * or valid with both values checked.
 */
package quest.side.vr.devicecontrols

internal sealed class InstallerRetentionFinalizeRequest {
    object NotRequested : InstallerRetentionFinalizeRequest()

    data class Invalid(
        val requestId: String? = null,
        val serviceName: String? = null,
    ) : InstallerRetentionFinalizeRequest()

    data class Valid(
        val requestId: String,
        val serviceName: String,
    ) : InstallerRetentionFinalizeRequest()
}
