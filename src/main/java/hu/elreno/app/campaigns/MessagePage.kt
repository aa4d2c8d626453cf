package hu.elreno.app.campaigns

/** Egy üzenet-lista oldal, a következő oldal kurzorával. */
data class MessagePage(val data: List<OutMessage>, val nextCursor: String?)
