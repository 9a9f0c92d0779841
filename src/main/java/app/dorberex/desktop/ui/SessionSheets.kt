/*
 * Three sheets that change a session or a shell. `ShareSheet` and `KillShellSheet` send their
 * request through `sheetCall`, which clears the error note as it starts and writes any failure
 * into it. It runs the success block only after the server answers, and that block reloads, closes
 * and leaves a message. `RenameSheet` does not close itself: saving only hands the new name to
 * `state.rename`, and the sheet stays until the caller's close runs.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.Shell
import app.dorberex.desktop.reload
import app.dorberex.desktop.reloadShells
import app.dorberex.desktop.shellTitle
import app.dorberex.protocol.Encargo
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Compartir [s] con el equipo de la organización: para mirar, para usar, o dejar de compartirla. */
@Composable
fun ShareSheet(state: AppState, s: Session, close: () -> Unit) {
    // When there is no organization view, messages fall back to a generic name.
    val org = state.orgView?.name ?: "la organización"
    // The name, or the title when unnamed, is passed through `Encargo.clean` with 40 and used in
    // every message of this sheet.
    val label = Encargo.clean(s.name ?: s.title, 40)
    // A null access means stop sharing, and the params then carry only the id. "view" or "use"
    // adds an access field.
    val share: (String?) -> Unit = { access ->
        val params = buildJsonObject { put("id", s.id); access?.let { put("access", it) } }
        state.sheetCall(s.agentId, "session.share", params, "compartir «$label»", { state.shareNote = it }) { srv ->
            state.reload(srv)
            close()
            // The message depends on the same null check as the params: null reports the session
            // as no longer shared.
            state.okNote = if (access == null) "«$label» ya no está compartida" else "Compartiste «$label» con $org"
        }
    }
    Sheet(
        title = "Compartir",
        onClose = close,
        width = 480.dp,
        footer = {
            Btn("Dejar de compartir", { share(null) }, BtnKind.Ghost)
            Spacer(Modifier.weight(1f))
            Btn("Para mirar", { share("view") }, BtnKind.Secondary)
            Btn("Para usar", { share("use") }, BtnKind.Primary)
        },
    ) {
        Text(s.name ?: s.title, style = T.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${s.server}$SEP$org", style = T.meta)
        Text(
            "Para mirar: el equipo ve la sesión y su terminal. Para usar: además puede permitir, " +
                "responder e interrumpir.",
            style = T.body.copy(color = C.text2),
        )
        state.shareNote?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    }
}

/** Cambiar el nombre de [s]; la hoja se cierra cuando el servidor lo acepta. */
@Composable
fun RenameSheet(state: AppState, s: Session, close: () -> Unit) {
    // Starts from the current name, or the title when the session has none.
    var name by remember { mutableStateOf(s.name ?: s.title) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Ignored while blank or while a request for this session is in flight (its key is in
    // `acting`); the button uses the same check.
    val save = { if (name.isNotBlank() && s.key !in state.acting) state.rename(s, name) }
    Sheet(
        title = "Renombrar",
        onClose = close,
        width = 440.dp,
        footer = {
            Btn("Cancelar", close, BtnKind.Secondary, key = "\u238b")
            Btn("Renombrar", save, BtnKind.Primary, key = "\u2318\u21a9", enabled = name.isNotBlank() && s.key !in state.acting)
        },
        onSubmit = save,
    ) {
        Field(
            name, { name = it }, "Nombre de la sesión",
            Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp),
            focus = focus, onEnter = save,
        )
        // The location falls back from project to cwd to id.
        Text("${s.server}$SEP${s.project ?: s.cwd ?: s.id}", style = T.meta)
    }
}

/** Confirmar el fin de la shell [sh]: su proceso y lo que corre adentro. */
@Composable
fun KillShellSheet(state: AppState, sh: Shell) {
    // Closing only clears `killShellFor`; remembered per state.
    val close = remember(state) { { state.killShellFor = null } }
    // The note is keyed by the shell's key, so opening the sheet for another shell starts without
    // the old error.
    var note by remember(sh.key) { mutableStateOf<String?>(null) }
    val title = shellTitle(sh.cwd, sh.name)
    Sheet(
        title = "Finalizar shell",
        onClose = close,
        width = 460.dp,
        footer = {
            Btn("Cancelar", close, BtnKind.Secondary, key = "\u238b")
            Btn("Finalizar", {
                // The shell is killed by name on its own agent. On success the sheet closes first,
                // then the log is set and that server's shells reload.
                state.sheetCall(sh.agentId, "shells.kill", buildJsonObject { put("name", sh.name) },
                    "finalizar la shell $title", { note = it }) { srv ->
                    close()
                    state.log = "finalizaste la shell $title"
                    state.reloadShells(srv)
                }
            }, BtnKind.DestructiveFilled)
        },
    ) {
        Text(title, style = T.headline)
        // Server and command are joined by the separator, skipping whichever is null.
        Text(listOfNotNull(sh.server, sh.command).joinToString(SEP), style = T.meta)
        Text(
            "Se corta la shell y todo lo que corre adentro; quien la tenga abierta la pierde.",
            style = T.body.copy(color = C.text2),
        )
        note?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    }
}
