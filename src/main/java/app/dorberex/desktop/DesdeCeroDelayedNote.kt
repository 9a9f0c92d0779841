package app.dorberex.desktop

import app.dorberex.protocol.DesdeCeroResult
import kotlinx.coroutines.delay

/**
 * Delayed note after a "From zero": after [AppState.desdeCeroSlowMs] it
 * refetches the requests for [origin] and, if the request is missing, waits
 * on folder trust or is still only sent, tells the user to accept the folder
 * trust prompt in the terminal.
 */
internal suspend fun desdeCeroDelayedNote(appState: AppState, s: ServerState, origin: Session, r: DesdeCeroResult) {
    delay(appState.desdeCeroSlowMs)
    // Refetched first so the check below reads the request's current state.
    appState.fetchEncargos(s, origin.id)
    val e = s.encargos.items[r.ref]
    // Also shown when the request is absent from the refetched list.
    if (e?.confianza == true || e == null || e.state == "sent") {
        appState.okNote = "Si es la primera vez en esa carpeta, Claude Code pide confiar en ella " +
            "(«Yes, I trust this folder») antes de leer el pedido: abrí la terminal y aceptalo."
    }
}
