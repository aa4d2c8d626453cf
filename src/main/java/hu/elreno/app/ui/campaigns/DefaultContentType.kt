/*
 * A function object that returns null for every item passed in.
 */
package hu.elreno.app.ui.campaigns

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
