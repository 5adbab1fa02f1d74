/*
 * Builds fixed-size binary control packets for one session. Each public method calls packet, which
 * writes an eight-byte header containing the shared sequence counter and then runs a PacketWriter
 * block that appends the four-byte token and the payload. The counter advances once per packet of
 * any kind, and reset sets it back to zero.
 */
package quest.side.vr.mover

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class MagicIslandControlCodec(
    private val sessionUuid: String,
    private val hostTimeTag: String,
) {
    /**
     * Config and markerAck depend on these checks: their fixed word counts hold only when the UUID
     * is 36 bytes and the tag is 15 bytes.
     */
    init {
        require(UUID_PATTERN.matches(sessionUuid)) { "Invalid session UUID" }
        require(TIME_TAG_PATTERN.matches(hostTimeTag)) { "Invalid host time tag" }
    }

    private var sequence = 0L

    fun reset() {
        sequence = 0L
    }

    fun hello(token: ByteArray, frame: Long = 1L): ByteArray = packet(words = 12) {
        token(token)
        listOf(frame, frame, 0L, 1L, 2L, 600L, 0L, 0L, 0L, 0L).forEach(::u32be)
    }

    fun config(token: ByteArray, width: Int = DEFAULT_WIDTH, height: Int = DEFAULT_HEIGHT): ByteArray =
        packet(words = 24) {
            token(token)
            // The 36 written before the UUID equals the byte length of any UUID the constructor
            // accepts.
            listOf(2L, 2L, 0L, 1L, 2L, 7L, width.toLong(), height.toLong(), 0L, 1L, 0L, 0L, 36L)
                .forEach(::u32be)
            bytes(sessionUuid.encodeToByteArray())
        }

    fun pulse(token: ByteArray, frame: Long, value: Long, tail: Long = 0L): ByteArray =
        packet(words = 9) {
            token(token)
            listOf(frame, frame, 0L, 1L, 2L, value, tail).forEach(::u32be)
        }

    fun pose(token: ByteArray, frame: Long, pose: MoverPose): ByteArray = packet(words = 16) {
        token(token)
        listOf(frame, frame, 0L, 1L, 2L, 0xceL, 0L).forEach(::u32be)
        listOf(pose.x, pose.y, pose.z, pose.qw, pose.qx, pose.qy, pose.qz).forEach(::f32be)
    }

    fun markerAck(token: ByteArray, frame: Long, marker: Long): ByteArray = packet(words = 24) {
        token(token)
        listOf(frame, frame, 0L, 1L, 2L, 4L, marker, 36L).forEach(::u32be)
        bytes(sessionUuid.encodeToByteArray())
        // 15 equals the length of the validated time tag, and the final zero byte fills the 24th
        // word exactly.
        u32be(15)
        bytes(hostTimeTag.encodeToByteArray())
        byte(0)
    }

    private fun packet(words: Int, payload: PacketWriter.() -> Unit): ByteArray {
        // The word count covers everything after the first four header bytes: for hello, words =
        // 12 gives 52 bytes, which is 8 header bytes, a 4-byte token and ten 4-byte values.
        val size = words * 4 + 4
        val output = ByteArrayOutputStream(size)
        // Header: marker bytes, little-endian word count, then little-endian sequence number.
        output.write(16)
        output.write(2)
        output.write(words and 0xff)
        output.write(words ushr 8 and 0xff)
        output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence.toInt()).array())
        // The sequence number wraps within 31 bits.
        sequence = (sequence + 1L) and 0x7fff_ffffL

        val writer = PacketWriter(output)
        writer.payload()
        // Throws IllegalArgumentException when a method's block writes a different number of bytes
        // than its word count implies.
        return output.toByteArray().also { require(it.size == size) { "Control packet size does not match its word count" } }
    }

    private class PacketWriter(private val output: ByteArrayOutputStream) {
        fun token(value: ByteArray) {
            require(value.size == 4) { "Session token must be four bytes" }
            bytes(value)
        }

        fun byte(value: Int) = output.write(value)

        fun bytes(value: ByteArray) = output.write(value)

        fun u32be(value: Long) {
            output.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value.toInt()).array())
        }

        fun f32be(value: Float) {
            // Rejects NaN and infinite pose components with IllegalArgumentException.
            require(!value.isInfinite() && !value.isNaN()) { "Pose values must be finite" }
            output.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat(value).array())
        }
    }

    companion object {
        private const val DEFAULT_WIDTH = 2064
        private const val DEFAULT_HEIGHT = 2208
        private val UUID_PATTERN = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        private val TIME_TAG_PATTERN = Regex("^[0-9]{15}$")
    }
}
