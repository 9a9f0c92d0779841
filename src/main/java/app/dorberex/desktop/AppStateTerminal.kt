package app.dorberex.desktop

// Lo que la terminal remota le avisa a la app (ver openTerminal).

/** La terminal pide una aprobación vencida: se ofrece reintentar al aprobar. */
internal fun AppState.needsAccess(s: ServerState, tab: Tab, tty: RemoteTty) = offerRetry(s, tab, tty)

/** La terminal [tag] terminó por [reason]. */
internal suspend fun AppState.terminalExited(s: ServerState, tag: String, tab: Tab, tty: RemoteTty, reason: String) =
    closeTerminal(s, tag, tab, tty, reason)
