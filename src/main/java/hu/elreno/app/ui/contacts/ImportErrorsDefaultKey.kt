/*
 * Supplies null as the key for every item passed in.
 */
package hu.elreno.app.ui.contacts

private object ImportErrorsDefaultKey: (Any?)->Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
