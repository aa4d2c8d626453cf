/*
 * Adapters that turn a per-item content-type function into an index-based one by looking the item
 * up in the captured list.
 */
package hu.elreno.app.ui.campaigns

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside the list throws IndexOutOfBoundsException.
        return contentType(items[i])
    }
}

/** Same, for lists whose items are never null. */
class NonNullItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
