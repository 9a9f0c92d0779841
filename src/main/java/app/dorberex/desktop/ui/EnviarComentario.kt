package app.dorberex.desktop.ui

import androidx.compose.runtime.MutableState
import app.dorberex.desktop.AppState
import app.dorberex.protocol.ReporteFila

// Sends the comment box's text on the report; the box is cleared only when the comment was
// accepted, and the busy flag is released either way.
internal suspend fun enviarComentario(
    state: AppState,
    f: ReporteFila,
    comentario: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val id = f.id
    val s = comentario.value
    val ok = state.comentarReporte(id, s)
    // This clears even text typed while the send was in flight; only the snapshot taken above was
    // sent.
    if (ok) comentario.value = ""
    busy.value = false
}
