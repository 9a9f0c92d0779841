package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.KillTarget
import app.dorberex.protocol.Resources

/** Botones del sheet de kill (slot `actions`): Cancelar (o Dejarlo en force) + la acción destructiva. */
@Composable
private fun RowScope.killSheetActions(force: Boolean, close: () -> Unit, state: AppState, t: KillTarget, sig: String) {
    Btn(if (force) "Dejarlo" else "Cancelar", close, BtnKind.Secondary, keycap = "⎋")
    // The previous kill note is cleared before the signal is sent, so a stale error from an
    // earlier attempt is not shown once this one starts.
    Btn(if (force) "Forzar" else "Terminar", { state.killNote = null; state.signal(t, sig) }, BtnKind.DestructiveFilled)
}

/** Cuerpo del sheet de kill: texto de confirmación (normal o force), servidor y grupo, el aviso
 *  de Touch ID si todavía no está desbloqueado y la nota de error. */
@Composable
private fun ColumnScope.killSheetDetails(force: Boolean, t: KillTarget, state: AppState, unlocked: Boolean) {
    // Force mode shows only the process text; normal mode also names the group.
    Text(
        if (force) Resources.forceText(t.proc) else Resources.confirmText(t.group, t.proc, ::confirmLabel),
        style = T.body.copy(color = C.text2),
    )
    Text(
        "${t.server} · ${state.groupTitle(t.agentId, t.group)}",
        style = T.meta,
    )
    // The Touch ID notice appears only while not yet unlocked.
    if (!unlocked) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ico(Icons.lock, C.muted, 12.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                "Te va a pedir Touch ID (o la aprobación del iPhone), como abrir una terminal.",
                style = T.caption,
            )
        }
    }
    // En force no se repite la nota si es el mismo texto que ya muestra el sheet.
    val note = state.killNote?.takeUnless { force && it == Resources.forceText(t.proc) }
    if (note != null) Text(note, style = T.callout.copy(color = C.coral))
}

/** Botones del sheet de procesos: ir al servidor completo (si hay uno) y cerrar. */
@Composable
private fun RowScope.procsSheetActions(server: ServerState?, close: () -> Unit, state: AppState) {
    if (server != null) {
        // The sheet is closed first, then the server view opens.
        Btn("Ver todo ${server.saved.name}", { close(); state.showServer(server) }, BtnKind.Ghost)
    }
    // The weighted spacer keeps "Listo" at the far end whether or not the server button is
    // present.
    Spacer(Modifier.weight(1f))
    Btn("Listo", close, BtnKind.Secondary, keycap = "⎋")
}
