package quest.side.vr.devicecontrols

/** Names one accepted session operation; equal ids are the same ticket, so it keys maps and sets. */
data class LocalAdbOperationTicket(
    val id: String,
)
