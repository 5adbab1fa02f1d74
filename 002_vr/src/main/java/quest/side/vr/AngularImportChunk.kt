/*
 * Holds one piece of an import operation's bytes, its offset and whether it is the last.
 */
package quest.side.vr

data class AngularImportChunk(
    val operationId: String,
    val offset: Long,
    val bytes: ByteArray,
    val done: Boolean
)
