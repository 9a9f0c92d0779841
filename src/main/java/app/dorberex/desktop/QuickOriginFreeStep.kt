/*
 * Returns quickOriginFree(s, origin) as is, with no checks or state of its own.
 */
package app.dorberex.desktop

internal suspend fun AppState.quickOriginFreeStep(s: ServerState, origin: Session): Boolean = quickOriginFree(s, origin)
