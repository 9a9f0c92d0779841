package app.dorberex.desktop

// Si la pestaña todavía muestra esta terminal, la suelta y avisa;
// después recarga la lista de shells.
internal suspend fun AppState.closeTerminal(
    s: ServerState, tag: String, tab: Tab, tty: RemoteTty, reason: String
) {
    s.terms.remove(tag)
    // Identity check: if the tab now shows another terminal, its state stays untouched.
    if (tab.term?.tty === tty) {
        tab.term = null
        tab.note = "terminal cerrada: $reason"
    }
    reloadShells(s)
}
