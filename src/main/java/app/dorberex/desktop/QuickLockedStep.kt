/*
 * Returns quickLocked(origin) for the same AppState as is, with no logic of its own.
 */
package app.dorberex.desktop

internal suspend fun AppState.quickLockedStep(origin: Session): Boolean = quickLocked(origin)
