package app.dorberex.desktop

import app.dorberex.protocol.Reconnect
import kotlinx.coroutines.delay

// Corta la terminal, espera y vuelve a engancharla si el canal sigue abierto.
internal suspend fun AppState.reattachTerminal(tab: Tab, s: ServerState) {
    cutTerm(tab)
    delay(Reconnect.termRetryDelay(0))
    // Channel is read after the delay; if it closed meanwhile, nothing reattaches.
    s.channel?.let { reattach(tab, s, it) }
}
