/*
 * A predicate that is true for a toast item whose id equals the captured id.
 */
package quest.side.vr

internal class ToastIdPredicate(private val id: Long) : (AngularUiHost.ToastItem) -> Boolean {
    override fun invoke(toast: AngularUiHost.ToastItem): Boolean = toast.id == id
}
