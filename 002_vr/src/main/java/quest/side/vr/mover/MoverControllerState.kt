package quest.side.vr.mover

/** State for one controller. */
data class MoverControllerState(
    val stickX: Float = 0f,
    val stickY: Float = 0f,
    val foreTrigger: Float = 0f,
    val gripTrigger: Float = 0f,
    val buttons: MoverControllerButtonCounters = MoverControllerButtonCounters(),
    val pressed: MoverControllerButtonStates = MoverControllerButtonStates(),
)
