/*
 * Lists three kinds of failure that a Magic Island query can report.
 */
package quest.side.vr.mover.install

enum class MagicIslandQueryFailure {
    ACCESS_DENIED,
    PACKAGE_MANAGER_ERROR,
    SIGNATURE_NOT_TRUSTED
}
