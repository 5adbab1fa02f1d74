/*
 * Outcome of submitting an ADB operation: an accepted ticket or a rejection error.
 */
package quest.side.vr.devicecontrols

sealed class LocalAdbSubmission {
    data class Accepted(val ticket: LocalAdbOperationTicket) : LocalAdbSubmission()
    data class Rejected(val error: LocalAdbSessionError) : LocalAdbSubmission()
}
