/*
 * Chooses how a system UI intent is launched and removes flags that would start it outside the
 * caller's task. An outstanding system UI request always queues. Otherwise a resumed activity
 * launches directly, and one that is not resumed queues and wakes.
 */
package quest.side.vr

import android.content.Intent

object AngularSystemUiRoutePolicy {
    enum class Decision { LAUNCH_FROM_ACTIVITY, QUEUE, QUEUE_AND_WAKE }

    fun decision(activityResumed: Boolean, systemUiOutstanding: Boolean): Decision = when {
        systemUiOutstanding -> Decision.QUEUE
        activityResumed -> Decision.LAUNCH_FROM_ACTIVITY
        else -> Decision.QUEUE_AND_WAKE
    }

    /**
     * The copy keeps the caller's original intent and its flags unchanged.
     */
    fun sameTaskIntent(intent: Intent): Intent = Intent(intent).setFlags(sameTaskFlags(intent.flags))

    /**
     * Every task-breaking bit is cleared and the rest kept, e.g. NEW_TASK plus CLEAR_TOP becomes
     * just CLEAR_TOP.
     */
    fun sameTaskFlags(flags: Int): Int = flags and TASK_BREAKING_FLAGS.inv()

    private const val TASK_BREAKING_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
        Intent.FLAG_ACTIVITY_CLEAR_TASK or
        Intent.FLAG_ACTIVITY_TASK_ON_HOME or
        Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
}
