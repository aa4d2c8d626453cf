/*
 * A closed set of campaign screen destinations; each case carries only the id that screen needs.
 */
package hu.elreno.app.campaigns

sealed interface CRoute {
    data object List : CRoute
    data class Edit(val id: Long?) : CRoute
    data class Preview(val id: Long) : CRoute
    data class Detail(val id: Long) : CRoute
    data class Message(val id: String) : CRoute
    data object NoCredit : CRoute
    data class Unknown(val campaignId: Long?) : CRoute
}
