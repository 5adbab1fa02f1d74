/*
 * Holds a packet's version, topic, word count, sequence number and raw payload bytes.
 */
package quest.side.vr.mover

data class MagicIslandPacket(
    val version: Int,
    val topic: Int,
    val words: Int,
    val sequence: Long,
    val payload: ByteArray,
)
