package hu.elreno.app.ui.campaigns

/**
 * Gives the content type of the item at index i; i must be within items.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
