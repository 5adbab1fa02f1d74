package quest.side.vr.mover

/**
 * Builds a failure state that marks cleanup as pending while the property lease
 * still has a restore outstanding or the guardian lease still has a release outstanding.
 */
internal fun moverFailureState(
    message: String,
    properties: MoverMagicIslandPropertyLease,
    guardian: MoverGuardianLease,
): MoverSessionState.Failed =
    MoverSessionState.Failed(
        message = message,
        cleanupPending = properties.hasPendingRestore || guardian.hasPendingRelease,
    )
