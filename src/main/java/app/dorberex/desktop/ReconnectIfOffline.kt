package app.dorberex.desktop

import kotlinx.coroutines.delay

/** Reintenta la conexión si el servidor sigue sin conexión tras [wait]. */
suspend fun AppState.reconnectIfOffline(wait: Long, s: ServerState) {
    delay(wait)
    // Skips servers removed from the list during the wait, and reconnected ones.
    if (!s.online && s in servers) connect(s)
}
