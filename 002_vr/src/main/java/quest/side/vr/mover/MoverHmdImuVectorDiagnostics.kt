package quest.side.vr.mover

/**
 * One vector's components, as logged in head-sensor diagnostics.
 */
data class MoverHmdImuVectorDiagnostics(
    val x: Double,
    val y: Double,
    val z: Double,
)
