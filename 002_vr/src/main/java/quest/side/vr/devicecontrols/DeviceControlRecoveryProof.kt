/*
 * Pairs a recovery proof ID with the proof's secret bytes.
 */
package quest.side.vr.devicecontrols

data class DeviceControlRecoveryProof(
    val id: String,
    val secret: ByteArray,
)
