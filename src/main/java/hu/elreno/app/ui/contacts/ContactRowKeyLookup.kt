/*
 * Turns a list index into key(index, item), so lookups need only the position.
 */
package hu.elreno.app.ui.contacts

class ContactRowKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
