/*
 * Suspends the caller until GatewayService.pokes delivers the next value.
 */
package hu.elreno.app.gateway

internal suspend fun awaitPoke() {
    GatewayService.pokes.receive()
}
