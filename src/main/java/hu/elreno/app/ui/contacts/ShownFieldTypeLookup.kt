/*
 * Reading items[i] makes a bad index throw, and every valid index yields null.
 */
package hu.elreno.app.ui.contacts

class ShownFieldTypeLookup(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
