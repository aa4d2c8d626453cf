package hu.elreno.app.gateway

/**
 * Suspends until one poke is received from GatewayService.pokes; the value is discarded.
 */
internal suspend fun receivePoke() {
    GatewayService.pokes.receive()
}
