/*
 * Describes one file to import: its ids, kind, size, content type, backing file and origin.
 */
package quest.side.vr

import java.io.File

data class AngularImportDescriptor(
    val sourceId: String,
    val fileName: String,
    val kind: AngularImportKind,
    val sizeBytes: Long,
    val contentType: String,
    val file: File,
    val origin: AngularImportOrigin = AngularImportOrigin.Share
)
