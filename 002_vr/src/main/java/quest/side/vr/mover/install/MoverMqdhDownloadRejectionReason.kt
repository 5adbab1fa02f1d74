/*
 * Why the download gate rejected a callback, listed in check order.
 */
package quest.side.vr.mover.install

enum class MoverMqdhDownloadRejectionReason {
    NO_PENDING_USER_NAVIGATION,
    CALLBACK_POLICY_REJECTED,
    CALLBACK_URI_MISMATCH,
}
