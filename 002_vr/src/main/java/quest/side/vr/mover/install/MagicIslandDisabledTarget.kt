/*
 * Two constants that separate the whole application from its casting service.
 */
package quest.side.vr.mover.install

enum class MagicIslandDisabledTarget {
    APPLICATION,
    CASTING_SERVICE,
}
