package app.dorberex.desktop

/**
 * Cierra el enlace del tunelado local sin tirar. Hermana de [closeTunnelLink]: un cierre que
 * falla queda en el `Result` devuelto.
 */
suspend fun closeLocalTunnel(link: TunnelLink): Result<Unit> = runCatching {
    // Cancellation thrown by close is also captured, not rethrown.
    link.close()
}
