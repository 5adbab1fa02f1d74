/*
 * States a successful prepare can end in, each with a short lowercase logCode.
 */
package quest.side.vr.devicecontrols

enum class AdbAuthorizationRetentionPreparedState(val logCode: String) {
    DEFAULT("default"),
    PENDING("pending"),
    ALREADY_APPLIED("already_applied")
}
