/*
 * Reads unsigned integers from packet bytes in little- or big-endian order, masking each byte so
 * negative Kotlin bytes do not sign-extend.
 */
package quest.side.vr.mover

/** Byte readers for Magic Island packet headers and fields. */
internal fun Byte.unsigned(): Int = toInt() and 0xff

internal fun ByteArray.u16le(index: Int): Int = this[index].unsigned() or (this[index + 1].unsigned() shl 8)

/**
 * Joins two u16le halves into a Long, because values up to 0xFFFFFFFF do not fit in Int.
 */
internal fun ByteArray.u32le(index: Int): Long =
    (u16le(index).toLong() or (u16le(index + 2).toLong() shl 16))

internal fun ByteArray.u32be(index: Int): Long =
    (this[index].unsigned().toLong() shl 24) or (this[index + 1].unsigned().toLong() shl 16) or
        (this[index + 2].unsigned().toLong() shl 8) or this[index + 3].unsigned().toLong()
