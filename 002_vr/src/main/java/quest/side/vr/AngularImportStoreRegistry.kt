/*
 * Creates one shared AngularImportStore on first use, with double-checked locking; any later root
 * argument is ignored.
 */
package quest.side.vr

import java.io.File

internal object AngularImportStoreRegistry {
    @Volatile
    private var instance: AngularImportStore? = null

    fun get(root: File): AngularImportStore {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: AngularImportStore(root).also { instance = it }
        }
    }
}
