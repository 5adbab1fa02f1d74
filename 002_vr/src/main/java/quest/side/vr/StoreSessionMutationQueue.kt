/*
 * Orders session changes per store origin under one global rising revision and keeps only the
 * newest pending change per origin. At most one change is active at a time: begin claims it, and
 * complete, fail or abortActive release it. blocksRead reports whether an origin has a pending
 * change or a revision that differs from an earlier snapshot.
 */
package quest.side.vr

internal class StoreSessionMutationQueue(initialClearOrigins: Set<String> = emptySet()) {
    private var revision = 0L
    private var activeRevision: Long? = null
    private val revisionsByOrigin = mutableMapOf<String, Long>()
    private val pendingByOrigin = mutableMapOf<String, StoreSessionMutation>()

    init {
        initialClearOrigins.forEach { origin -> enqueue(origin, seed = null) }
    }

    fun enqueue(storeOrigin: String, seed: StoreSessionSeed?): StoreSessionMutation {
        // Example: two enqueues for one origin give revisions 1 and 2, and the second replaces the
        // first as pending.
        revision += 1
        revisionsByOrigin[storeOrigin] = revision
        val mutation = StoreSessionMutation(revision, storeOrigin, seed)
        pendingByOrigin[storeOrigin] = mutation
        return mutation
    }

    fun begin(storeOrigin: String): StoreSessionMutation? {
        if (activeRevision != null) return null
        val mutation = pendingByOrigin[storeOrigin] ?: return null
        activeRevision = mutation.revision
        return mutation
    }

    fun complete(mutation: StoreSessionMutation): Boolean {
        if (activeRevision != mutation.revision) return false
        activeRevision = null
        // If a newer enqueue replaced this origin's entry while it ran, the active slot is still
        // freed, but the newer change stays pending and false is returned.
        if (pendingByOrigin[mutation.storeOrigin]?.revision != mutation.revision) return false
        pendingByOrigin.remove(mutation.storeOrigin)
        return true
    }

    fun fail(mutation: StoreSessionMutation) {
        if (activeRevision == mutation.revision) activeRevision = null
    }

    fun abortActive() {
        activeRevision = null
    }

    fun hasPending(storeOrigin: String): Boolean =
        pendingByOrigin.containsKey(storeOrigin) ||
            (activeRevision != null && pendingByOrigin[storeOrigin]?.revision == activeRevision)

    /**
     * An origin that was never enqueued reads as 0.
     */
    fun snapshotRevision(storeOrigin: String): Long = revisionsByOrigin[storeOrigin] ?: 0L

    fun blocksRead(storeOrigin: String, startRevision: Long): Boolean =
        hasPending(storeOrigin) || snapshotRevision(storeOrigin) != startRevision
}
