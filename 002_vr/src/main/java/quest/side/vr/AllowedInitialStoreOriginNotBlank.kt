/*
 * Predicate that accepts a string only when it has a non-whitespace character.
 */
package quest.side.vr

internal object AllowedInitialStoreOriginNotBlank : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
