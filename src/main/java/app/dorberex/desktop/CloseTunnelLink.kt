package app.dorberex.desktop

/**
 * Cierra el enlace de un túnel sin tirar: un cierre que falla queda en el `Result` devuelto.
 */
suspend fun closeTunnelLink(link: TunnelLink): Result<Unit> = runCatching {
    // Any exception from close, cancellation included, ends in the Result.
    link.close()
}
