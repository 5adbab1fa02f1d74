/*
 * Reads single fields out of packets the parser has already split. There is a four-byte session
 * token from the sequence-1 seven-word packet, a frame counter from later seven-word packets that
 * repeat that token, and a marker value from 8-byte payloads starting 00 00 00 03. It also checks
 * whether a payload holds an H.264 video NAL unit. Shape mismatches give null or false, never an
 * exception.
 */
package quest.side.vr.mover

object MagicIslandPacketFields {
    /**
     * In H.264, NAL types 1 and 5 are coded slices, and 7 and 8 are the SPS and PPS parameter
     * sets.
     */
    private val H264_VIDEO_NAL_TYPES = setOf(1, 5, 7, 8)

    /**
     * Only the packet with sequence 1 yields a token, so frame() can match nothing until that
     * packet has been seen.
     */
    fun sessionToken(packet: MagicIslandPacket): ByteArray? {
        val payload = packet.payload
        return if (packet.sequence == 1L && packet.words == 7 && payload.size >= 4) {
            payload.copyOfRange(0, 4)
        } else {
            null
        }
    }

    fun frame(packet: MagicIslandPacket, token: ByteArray): Long? {
        // Seven words make a 32-byte packet, and dropping the 8 bytes of header and sequence
        // leaves exactly 24 payload bytes.
        if (token.size != 4 || packet.words != 7 || packet.payload.size != 6 * 4) return null
        if (!packet.payload.copyOfRange(0, 4).contentEquals(token)) return null
        return packet.payload.u32be(4)
    }

    fun marker(packet: MagicIslandPacket): Long? {
        val payload = packet.payload
        if (payload.size != 8 || payload[0] != 0.toByte() || payload[1] != 0.toByte() || payload[2] != 0.toByte() || payload[3] != 3.toByte()) {
            return null
        }
        return payload.u32be(4)
    }

    fun hasH264Video(packet: MagicIslandPacket): Boolean {
        val bytes = packet.payload
        var index = 0
        // The loop needs four bytes left, so shorter payloads return false. For example, 00 00 00
        // 01 65 fails the three-byte test and gets length 4, and then 0x65 and 0x1F is 5, so the
        // result is true.
        while (index <= bytes.size - 4) {
            val length = when {
                bytes[index] == 0.toByte() && bytes[index + 1] == 0.toByte() && bytes[index + 2] == 1.toByte() -> 3
                index <= bytes.size - 5 &&
                    bytes[index] == 0.toByte() &&
                    bytes[index + 1] == 0.toByte() &&
                    bytes[index + 2] == 0.toByte() &&
                    bytes[index + 3] == 1.toByte() -> 4
                else -> 0
            }
            if (length != 0) {
                // Skip past the start code; the NAL header byte follows it.
                index += length
                if (index < bytes.size && (bytes[index].toInt() and 0x1F) in H264_VIDEO_NAL_TYPES) return true
            }
            index += 1
        }
        return false
    }
}
