/*
 * Classifies a parsed request; Invalid holds the id only if it matched the id pattern.
 */
package quest.side.vr.devicecontrols

internal sealed class InstallerRetentionResetRequest {
    object NotRequested : InstallerRetentionResetRequest()
    data class Valid(val requestId: String) : InstallerRetentionResetRequest()
    data class Invalid(val requestId: String? = null) : InstallerRetentionResetRequest()
}
