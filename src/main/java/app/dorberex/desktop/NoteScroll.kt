package app.dorberex.desktop

// Avisa una sola vez por pestaña que la app no deja scrollear.
internal fun AppState.noteScroll(tab: Tab) {
    if (tab.scrollNoted) return
    // Flag is set first, so later calls on this tab return early.
    tab.scrollNoted = true
    setOkNote(TermWheel.BLOCKED)
}
