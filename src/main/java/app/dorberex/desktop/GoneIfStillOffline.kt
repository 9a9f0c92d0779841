package app.dorberex.desktop

import kotlinx.coroutines.delay

/**
 * Tras 3 segundos, si el servidor sigue sin conexión y reconectando, lo pasa a "desaparecido"
 * ([gone]).
 */
suspend fun AppState.goneIfStillOffline(s: ServerState) {
    delay(3000L)
    // Both flags are rechecked after the wait; reconnecting meanwhile skips the demotion.
    if (!s.online && s.reconnecting) gone(s)
}
