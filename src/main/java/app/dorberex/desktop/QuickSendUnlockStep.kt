package app.dorberex.desktop

/** Desbloquea el servidor [s]. */
internal suspend fun quickSendUnlockStep(
 state: AppState,
 s: ServerState,
) {
 // Unlocks the whole server, though locking is checked per session.
 state.quickUnlock(s)
}
