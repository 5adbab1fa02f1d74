package quest.side.vr.mover

/** Lazily creates a single value and hands the same instance to every later caller. */
internal class MoverProcessOwner<T> {
    private var value: T? = null

    /**
     * Synchronized so concurrent first callers cannot each run create and get different instances.
     */
    @Synchronized
    fun getOrCreate(create: () -> T): T = value ?: create().also { value = it }
}
