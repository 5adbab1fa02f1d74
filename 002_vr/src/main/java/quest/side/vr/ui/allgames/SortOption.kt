/*
 * Five ordering choices, from TOP through DOWNLOADS.
 */
package quest.side.vr.ui.allgames

enum class SortOption {
    TOP, HOT, NEW, RECENTLY_UPDATED, DOWNLOADS
}
