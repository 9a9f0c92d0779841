package app.dorberex.desktop

import kotlinx.coroutines.delay

/**
 * After two minutes, turns a tab link that still reads "Reconectando…" into
 * "Sin conexión · Reintentar".
 */
internal suspend fun cutTermReconnecting(t: Tab) {
    delay(120_000L)
    val link = t.link
    // Only a link still reconnecting is replaced; any other text set meanwhile stays.
    if (link != null && link.startsWith("◌ Reconectando…")) {
        t.link = "○ Sin conexión · Reintentar"
    }
}
