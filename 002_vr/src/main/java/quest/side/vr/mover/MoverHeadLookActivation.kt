/*
 * Holds whether head-look is armed and whether background gravity alignment is still pending.
 */
package quest.side.vr.mover

data class MoverHeadLookActivation(
    val armed: Boolean,
    val backgroundGravityAlignmentPending: Boolean,
)
