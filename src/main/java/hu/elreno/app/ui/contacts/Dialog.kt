package hu.elreno.app.ui.contacts

/** Which modal is showing inside a Contacts screen. */
internal enum class Dialog { NONE, RENAME, DELETE, SAVE_SEGMENT, SNAPSHOT, SHOWN_FIELDS, RENAME_SEGMENT, DELETE_SEGMENT }
