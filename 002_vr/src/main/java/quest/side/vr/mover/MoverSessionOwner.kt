package quest.side.vr.mover

import android.content.Context

internal object MoverSessionOwner {
    private val owner = MoverProcessOwner<MagicIslandMoverSession>()

    /** Returns the process-wide session, created on first use from the application context. */
    fun get(context: Context): MagicIslandMoverSession = owner.getOrCreate {
        // The application context keeps this process-wide session from holding on to an Activity.
        MagicIslandMoverSession(context.applicationContext)
    }
}
