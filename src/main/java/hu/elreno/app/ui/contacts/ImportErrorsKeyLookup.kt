/*
 * Maps a list index to the key computed from that item.
 */
package hu.elreno.app.ui.contacts

private class ImportErrorsKeyLookup(private val key: (Any?) -> Any?,
    private val items: List<Any?>): (Int)->Any? {
  override operator fun invoke(index: Int): Any? = key(items[index])
}
