/*
 * Outcomes returned to callers. Failed carries a lowercase reason string and may lack the id or
 * service when those were invalid.
 */
package quest.side.vr.devicecontrols

internal sealed class InstallerRetentionFinalizeResult {
    object NotRequested : InstallerRetentionFinalizeResult()

    data class Applied(
        val requestId: String,
        val serviceName: String,
    ) : InstallerRetentionFinalizeResult()

    data class Failed(
        val requestId: String?,
        val serviceName: String?,
        val reason: String,
    ) : InstallerRetentionFinalizeResult()
}
