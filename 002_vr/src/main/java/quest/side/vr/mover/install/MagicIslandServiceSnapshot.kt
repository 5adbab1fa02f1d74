/*
 * Value type holding one service's class name with its enabled and exported flags.
 */
package quest.side.vr.mover.install

data class MagicIslandServiceSnapshot(
    val className: String,
    val enabled: Boolean,
    val exported: Boolean
)
