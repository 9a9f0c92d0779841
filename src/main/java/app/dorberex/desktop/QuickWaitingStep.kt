/*
 * Reloads s, then checks whether the session with dest's key is live "waiting".
 */
package app.dorberex.desktop

internal suspend fun AppState.quickWaitingStep(s: ServerState, dest: Session): Boolean {
    reload(s)
    // If no session has that key, the lookup gives null and the result is false.
    return sessions.firstOrNull { it.key == dest.key }?.live == "waiting"
}
