package app.dorberex.desktop

// Sin aprobación vigente: deja un reintento pendiente para este agente y
// vuelve a pedir acceso.
internal fun AppState.offerRetry(s: ServerState, tab: Tab, tty: RemoteTty) {
    if (s.approval == null) {
        tab.note = "se venció la aprobación: aprobalo en el iPhone " +
            "(lo que escribiste se manda al aprobar)"
        // Tied to this agent id; running it clears the note, then calls retryHeld.
        pendingRetry = s.saved.agentId to { tab.note = null; tty.retryHeld() }
        requestAccess(s)
    }
}
