package quest.side.vr.boot

/** The headset-startup status that BootStartupPreferences.readStatus reports. */
data class BootStartupStatus(
    val enabled: Boolean,
    val state: String,
    val detail: String,
    val lastAttemptAt: Long?,
    val optimizerResumed: Boolean,
)
