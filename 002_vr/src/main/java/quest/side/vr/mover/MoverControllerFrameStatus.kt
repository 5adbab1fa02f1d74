/*
 * Frame status; the mapper turns every non-FRESH frame into neutral input.
 */
package quest.side.vr.mover

enum class MoverControllerFrameStatus { FRESH, INACTIVE, STALE, MALFORMED }
