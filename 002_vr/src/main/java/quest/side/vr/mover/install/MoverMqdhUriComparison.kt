/*
 * Holds three flags that record how two URIs compare.
 */
package quest.side.vr.mover.install

data class MoverMqdhUriComparison(
  val sameHost: Boolean,
  val samePath: Boolean,
  val sameQuery: Boolean,
)
