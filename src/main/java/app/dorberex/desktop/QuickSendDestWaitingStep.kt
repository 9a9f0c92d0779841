package app.dorberex.desktop

/**
 * Recarga el servidor y comprueba si la sesión destino sigue en estado "waiting".
 */
internal suspend fun quickSendDestWaitingStep(
 state: AppState,
 s: ServerState,
 dest: Session,
): Boolean {
 state.reload(s)
 // Matched by key after the reload; a missing destination yields false.
 return state.sessions.find { it.key == dest.key }?.live == "waiting"
}
