/*
 * Maps a list index to the content type computed from that item.
 */
package hu.elreno.app.ui.contacts

private class ImportErrorsContentTypeLookup(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>): (Int)->Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
