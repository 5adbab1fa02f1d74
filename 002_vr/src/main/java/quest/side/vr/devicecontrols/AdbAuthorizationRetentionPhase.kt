/*
 * Record phases; serializedName is the exact text the codec writes and expects.
 */
package quest.side.vr.devicecontrols

enum class AdbAuthorizationRetentionPhase(val serializedName: String) {
    PENDING("pending"),
    APPLIED("applied")
}
