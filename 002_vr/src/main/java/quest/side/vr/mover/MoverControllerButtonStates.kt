/*
 * Holds one Boolean flag per controller button, each false unless set explicitly.
 */
package quest.side.vr.mover

data class MoverControllerButtonStates(
    val trigger: Boolean = false,
    val thumbstick: Boolean = false,
    val button0: Boolean = false,
    val button1: Boolean = false,
    val home: Boolean = false,
    val back: Boolean = false,
    val grip: Boolean = false
)
