/*
 * Outcome of restoreIfRequested; Failed carries a lowercase reason code and an id that may be
 * null.
 */
package quest.side.vr.devicecontrols

sealed class InstallerRetentionResetResult {
    object NotRequested : InstallerRetentionResetResult()
    data class Restored(val requestId: String) : InstallerRetentionResetResult()
    data class Failed(val requestId: String?, val reason: String) : InstallerRetentionResetResult()
}
