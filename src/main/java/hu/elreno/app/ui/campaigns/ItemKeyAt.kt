package hu.elreno.app.ui.campaigns

/**
 * Gives the key of the item at index i; i must be within items.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}

/** Same, for lists whose items and keys are never null. */
class NonNullItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
