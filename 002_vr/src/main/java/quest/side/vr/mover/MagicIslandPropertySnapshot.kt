/*
 * Pairs a list of property strings with a guardian-paused flag.
 */
package quest.side.vr.mover

data class MagicIslandPropertySnapshot(
    val values: List<String>,
    val guardianPaused: Boolean,
)
