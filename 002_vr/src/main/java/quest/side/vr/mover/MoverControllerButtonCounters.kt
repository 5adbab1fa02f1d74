/*
 * Holds one Long counter per controller button, all defaulting to zero.
 */
package quest.side.vr.mover

data class MoverControllerButtonCounters(
    val trigger: Long = 0L,
    val thumbstick: Long = 0L,
    val button0: Long = 0L,
    val button1: Long = 0L,
    val home: Long = 0L,
    val back: Long = 0L,
    val grip: Long = 0L
)
