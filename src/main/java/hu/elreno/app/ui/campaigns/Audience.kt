package hu.elreno.app.ui.campaigns

/**
 * A sending target: either a whole list ([segmentId] null) or one of its
 * segments. [count] is the contact count of that target, once known.
 */
internal data class Audience(
    val listId: Long,
    val segmentId: Long?,
    val label: String,
    val count: Int?,
)
