package quest.side.vr.devicecontrols

/** A failed or refused session operation: a lowercase code such as "setup_required" and a message. */
data class LocalAdbSessionError(
    val code: String,
    val message: String,
)
