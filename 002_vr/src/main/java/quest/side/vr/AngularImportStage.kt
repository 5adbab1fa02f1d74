/*
 * Records an operation id, its source id and the staged size.
 */
package quest.side.vr

data class AngularImportStage(
    val operationId: String,
    val sourceId: String,
    val sizeBytes: Long
)
