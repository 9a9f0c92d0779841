package app.dorberex.desktop.ui

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.AvisoRuta
import app.dorberex.protocol.Manage

@Composable
private fun Toast(state: AppState, modifier: Modifier) {
    val err = state.actionNote
    val ok = state.okNote
    // The archived-session toast comes before the batch notice, and either shows only while no
    // general note is pending.
    if (err == null && ok == null) {
        state.archived?.let { s ->
            ArchivedToast(state, s, modifier)
            return
        }
        // Aviso de lote (`avisoLote`): no auto-expira; su dimensión de tema = OK.
        state.avisoLote?.let { (texto, ruta) ->
            ToastFrame(ToastTone.Ok, texto, modifier,
                lead = {
                    Text("✓", color = Theme.ALICE, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 3.dp, end = 10.dp, top = 8.dp))
                },
                actions = { avisoActions(state, ruta) })
            return
        }
    }
    // Nota general (`actionNote`/`okNote`): tiene prioridad sobre la sesión archivada y el aviso de
    // lote. `err` decide el tono.
    val note = err ?: ok ?: return
    // This source must reach `hoverable` below, or `hovered` never turns true and the pause never
    // happens.
    val (src, hovered) = rememberHover()
    // Auto-expira solo si NO hay puntero encima (que lo pausa). Error se queda más que éxito; el
    // `note` en la clave lo reprograma si llega otro.
    LaunchedEffect(note, hovered) {
        // A hover cancels the running effect. When the pointer leaves, the full delay starts again
        // rather than the time that was left.
        if (!hovered) {
            kotlinx.coroutines.delay(if (err != null) 8_000L else 4_000L)
            // Each field is cleared only if it still holds this note, so a newer message that
            // arrived during the wait is not dropped. Both fields are checked because the same
            // text may sit in either.
            if (state.actionNote == note) state.actionNote = null
            if (state.okNote == note) state.okNote = null
        }
    }
    // Dimensión de tema: error → Error; éxito → Ok.
    val tone = if (err != null) ToastTone.Error else ToastTone.Ok
    ToastFrame(tone, note, modifier.hoverable(src),
        lead = { toastLead(err) }, actions = { toastActions(err, state) })
}

/** Toast de sesión archivada (`state.archived`, [Manage.archivedNote]) con tono Light y sin
 * auto-expiración propia. */
@Composable
private fun ArchivedToast(state: AppState, s: Session, modifier: Modifier) {
    ToastFrame(ToastTone.Light, Manage.archivedNote(s.title), modifier,
        lead = {
            Text("→", color = Theme.ALICE, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 3.dp, end = 10.dp, top = 8.dp))
        },
        actions = { archivedActions(state) })
}
