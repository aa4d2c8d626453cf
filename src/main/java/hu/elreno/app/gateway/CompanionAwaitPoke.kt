/*
 * Suspends until pokes yields a value, callable on GatewayService's companion.
 */
package hu.elreno.app.gateway

internal suspend fun GatewayService.Companion.awaitPoke() {
    pokes.receive()
}
