package app.dorberex.desktop

/** Indica si la sesión [origin] está bloqueada. */
internal suspend fun quickSendLockedStep(
 state: AppState,
 origin: Session,
): Boolean = state.quickLocked(origin)
