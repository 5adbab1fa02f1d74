package quest.side.vr.mover

/**
 * Accepted connections are read the same way as any other connection.
 */
private suspend fun MagicIslandMoverSession.readAcceptedConnection(connection: MagicIslandMoverSession.Connection) =
    readConnection(connection)
