/*
 * Pairs mapped input with a summary, freshness flag and optional stop reason.
 */
package quest.side.vr.mover

data class MoverControllerInputDecision(
    val input: MoverInput,
    val summary: String,
    val fresh: Boolean,
    val stopReason: String? = null
)
