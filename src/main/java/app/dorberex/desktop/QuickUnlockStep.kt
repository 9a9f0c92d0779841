/*
 * Calls quickUnlock(s) once on the same AppState and adds no other steps.
 */
package app.dorberex.desktop

internal suspend fun AppState.quickUnlockStep(s: ServerState) {
    quickUnlock(s)
}
