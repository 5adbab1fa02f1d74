/*
 * Reports store download state as events keyed by downloadId: Started, Progress, Complete and
 * Failed. Rejected has no id and carries only the file name and a reason.
 */
package quest.side.vr

sealed interface AngularStoreDownloadEvent {
    /**
     * totalBytes is nullable, so a download may start without a known size. Progress carries its
     * total the same way.
     */
    data class Started(
        val downloadId: String,
        val fileName: String,
        val kind: AngularImportKind,
        val host: String,
        val totalBytes: Long?,
        val known: Boolean
    ) : AngularStoreDownloadEvent

    data class Progress(
        val downloadId: String,
        val transferredBytes: Long,
        val totalBytes: Long?
    ) : AngularStoreDownloadEvent

    data class Complete(
        val downloadId: String,
        val sourceId: String,
        val sizeBytes: Long
    ) : AngularStoreDownloadEvent

    data class Failed(
        val downloadId: String,
        val error: String
    ) : AngularStoreDownloadEvent

    data class Rejected(
        val fileName: String,
        val reason: String
    ) : AngularStoreDownloadEvent
}
