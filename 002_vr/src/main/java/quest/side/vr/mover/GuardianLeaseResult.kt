/*
 * Two-case result type: a singleton success, or a failure carrying a message.
 */
package quest.side.vr.mover

sealed class GuardianLeaseResult {
  object Success : GuardianLeaseResult()
  data class Failed(val message: String) : GuardianLeaseResult()
}
