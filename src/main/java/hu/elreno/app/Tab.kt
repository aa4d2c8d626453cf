package hu.elreno.app

/**
 * Also file-private; declaration order fixes each entry's ordinal.
 */
private enum class Tab { HOME, CONTACTS, CAMPAIGNS, INBOUND, SETTINGS }
