package quest.side.vr

import android.content.pm.PackageInstaller

/** Pure transaction and metadata laws for Android's self-update installer. */
object AngularUpdateInstallProtocol {
    /**
     * Sentinel for "no session". acceptsCallback rejects it even when both ids are -1.
     */
    const val NO_INSTALL_SESSION: Int = -1
    const val PREFS_NAME: String = "melredor_angular_update"

    /**
     * Keys inside the PREFS_NAME preferences file.
     */
    const val PREF_INSTALL_SESSION_ID: String = "install_session_id"
    const val PREF_INSTALL_ERROR: String = "install_error"

    const val RESULT_ACTION: String = "quest.side.vr.action.UPDATE_INSTALL_RESULT"
    const val CALLBACK_ACTION: String = "quest.side.vr.action.UPDATE_INSTALL_COMMIT"

    /**
     * What to do with a stored install-session marker after a restart or restore.
     */
    enum class RestoreDisposition {
        NONE,
        PREPARING,
        ABANDON_UNCOMMITTED,
        INSTALLING,
        AWAITING_CALLBACK
    }

    /**
     * Only the live in-process worker owns the unsealed phase. When this
     * process was killed during download/staging, the session is dead and its
     * marker may be abandoned. After the APK is sealed, Android owns the install
     * until commit, failure, or session disappearance; deleting here would make
     * an installation the UI could never recover.
     */
    fun restoreDisposition(
        sessionId: Int,
        sessionExists: Boolean,
        sessionSealed: Boolean,
        preparingInThisProcess: Boolean = false
    ): RestoreDisposition = when {
        // Order matters: each test assumes the ones above it failed.
        sessionId == NO_INSTALL_SESSION -> RestoreDisposition.NONE
        // The session is gone but the marker remains. The install may have finished or failed, so
        // the marker is kept for the result callback.
        !sessionExists -> RestoreDisposition.AWAITING_CALLBACK
        // Sealed is tested before the in-process flag, so a sealed session is never abandoned.
        sessionSealed -> RestoreDisposition.INSTALLING
        preparingInThisProcess -> RestoreDisposition.PREPARING
        else -> RestoreDisposition.ABANDON_UNCOMMITTED
    }

    // Maps PackageInstaller failure statuses to user-facing text.
    fun failureMessage(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "Android blocked the update installation. Check MelreDor's install permission and try again."
        PackageInstaller.STATUS_FAILURE_ABORTED ->
            "Update installation was cancelled."
        PackageInstaller.STATUS_FAILURE_INVALID ->
            "The downloaded MelreDor update is invalid."
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "The update conflicts with the installed MelreDor app."
        PackageInstaller.STATUS_FAILURE_STORAGE ->
            "There is not enough free storage to install the MelreDor update."
        // Statuses not listed, such as plain STATUS_FAILURE, get the generic retry text.
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
            "This MelreDor update is not compatible with this headset."
        else -> "Android could not install the MelreDor update. Please try again."
    }

    /**
     * Accepts an installer callback only when an install session is active and
     * the callback names that same session.
     */
    fun acceptsCallback(expectedSessionId: Int, callbackSessionId: Int): Boolean =
        expectedSessionId != NO_INSTALL_SESSION && expectedSessionId == callbackSessionId
}
