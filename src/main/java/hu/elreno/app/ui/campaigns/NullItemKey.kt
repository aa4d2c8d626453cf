/*
 * Key function that returns null for every item.
 */
package hu.elreno.app.ui.campaigns

private class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
