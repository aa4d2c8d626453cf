package hu.elreno.app.contacts

/** A node of the send filter tree: either a leaf [Rule] or a nested AND/OR [Filter] group. */
sealed interface FilterNode
