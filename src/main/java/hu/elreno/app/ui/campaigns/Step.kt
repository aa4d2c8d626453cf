package hu.elreno.app.ui.campaigns

/**
 * at may be null; unknown is false unless a caller sets it.
 */
private data class Step(val at: String?, val text: String, val unknown: Boolean = false)
