/*
 * Splits a byte stream that arrives in arbitrary chunks into packets, carrying incomplete bytes
 * over to the next feed call. A packet is a 4-byte header (version byte, topic byte, little-endian
 * word count), then a 4-byte sequence and the payload, 4 + words*4 bytes in all. Where the bytes
 * fail isLikelyHeader, findNextHeader scans forward one byte at a time, so the parser can
 * resynchronise when data starts mid-packet.
 */
package quest.side.vr.mover

class MagicIslandPacketParser {
    /**
     * Bytes not yet turned into packets, which always begin at a candidate header or are a saved
     * tail.
     */
    private var pending = ByteArray(0)

    fun feed(chunk: ByteArray): List<MagicIslandPacket> {
        if (chunk.isEmpty()) return emptyList()
        pending += chunk
        val packets = mutableListOf<MagicIslandPacket>()
        var index = 0
        while (pending.size - index >= 4) {
            val version = pending[index].unsigned()
            val topic = pending[index + 1].unsigned()
            val words = pending.u16le(index + 2)
            if (!isLikelyHeader(version, topic, words)) {
                index = findNextHeader(index + 1) ?: run {
                    // No header in sight: keep only a short tail in case one is split across chunks.
                    pending = pending.copyOfRange(maxOf(0, pending.size - HEADER_TAIL_BYTES), pending.size)
                    return packets
                }
                // The loop restarts at the found index, so that header is checked again and its
                // length is tested.
                continue
            }
            // The size includes the header. With words 7 that is 32 bytes, and a shorter buffer
            // breaks out and waits for the next chunk.
            val packetSize = 4 + words * 4
            if (pending.size - index < packetSize) break
            packets += MagicIslandPacket(
                version = version,
                topic = topic,
                words = words,
                sequence = pending.u32le(index + 4),
                // Only the first bytes of the payload are kept.
                payload = pending.copyOfRange(index + 8, minOf(index + packetSize, index + 8 + MAX_CAPTURED_PAYLOAD_BYTES)),
            )
            index += packetSize
        }
        // When nothing was consumed the buffer is kept as is and not copied.
        pending = if (index == 0) pending else pending.copyOfRange(index, pending.size)
        return packets
    }

    private fun findNextHeader(startIndex: Int): Int? {
        val lastIndex = pending.size - 4
        if (startIndex > lastIndex) return null
        for (index in startIndex..lastIndex) {
            val version = pending[index].unsigned()
            val topic = pending[index + 1].unsigned()
            val words = pending.u16le(index + 2)
            if (isLikelyHeader(version, topic, words)) return index
        }
        return null
    }

    companion object {
        private const val HEADER_TAIL_BYTES = 1024
        private const val MAX_CAPTURED_PAYLOAD_BYTES = 256

        /**
         * A minimum of 2 words makes every packet at least 12 bytes, so the sequence at offset 4
         * and the payload slice from offset 8 stay inside the packet.
         */
        private fun isLikelyHeader(version: Int, topic: Int, words: Int): Boolean =
            version in setOf(16, 24) && topic in setOf(2, 3) && words in 2..70000
    }
}
