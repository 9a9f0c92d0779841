package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import app.dorberex.desktop.Agents
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.Status
import app.dorberex.desktop.ago
import app.dorberex.desktop.fold
import app.dorberex.desktop.spoken
import app.dorberex.desktop.stableMs
import app.dorberex.desktop.urgent
import app.dorberex.protocol.Manage
import app.dorberex.protocol.Sharing

/**
 * Texto de una fila de sesión para leer a voz: título, agente, estado, servidor,
 * proyecto, rama, antigüedad y si está abierta, separados por comas.
 */
fun spokenRow(
    state: AppState,
    s: Session,
    st: Status,
    act: Boolean,
    open: Boolean,
    now: Long,
): String = listOfNotNull(
    s.title,
    Agents.name(s.agent),
    if (st.urgent && !act) s.waitsFor(state) else st.spoken().lowercase(),
    s.server,
    s.project,
    s.branch?.let { "rama $it" },
    ago(stableMs(s, state.lastSent), now).replace("min", "minutos").takeIf { it.isNotEmpty() },
    if (open) "abierta" else null,
).joinToString(", ")

/** A qué espera: abierta fuera de tmux, o a la persona dueña de la sesión compartida. */
fun Session.waitsFor(state: AppState): String =
    if (control == "outside") "abierta fuera de tmux"
    else "espera a ${state.personName(share?.owner) ?: "otra persona"}"

// ── Accesos del menú contextual ───────────────────────────────────────────────

/** El menú contextual de una fila de sesión; solo incluye las acciones que aplican. */
fun sessionMenu(state: AppState, s: Session, st: Status, act: Boolean): List<ContextMenuItem> = listOfNotNull(
    ContextMenuItem("Abrir") { state.openSession(s) },
    ContextMenuItem("Abrir en segundo plano") { state.openInBackground(s) },
    if (s.control == "tmux") ContextMenuItem("Ver en la terminal") {
        state.openSession(s)
        // Shows the terminal for whichever session is active after opening; does nothing if none
        // is.
        state.active?.let { state.showTerminal(it) }
    } else null,
    if (st == Status.Permission && act) ContextMenuItem("Permitir") { state.permit(s) } else null,
    if (st == Status.Permission && act) ContextMenuItem("Rechazar") { state.reject(s) } else null,
    if ((st == Status.Question || st == Status.Done) && act) ContextMenuItem("Responder…") {
        state.openSession(s)
        // A counter rather than a flag, so every request is a new value even if the reply box
        // already has focus.
        state.replyFocus++
    } else null,
    if (st == Status.Working && act) ContextMenuItem("Interrumpir") { state.interrupt(s) } else null,
    ContextMenuItem(if (s.pinned || s.key in state.prefs.pins) "Desfijar" else "Fijar") { state.togglePin(s) },
    if (st == Status.Done) ContextMenuItem("Marcar como vista") { state.markShown(s) } else null,
    if (Sharing.canShare(state.orgView, s.share)) ContextMenuItem("Compartir…") {
        // Clears any note from an earlier share before choosing the session to share.
        state.shareNote = null
        state.shareFor = s
    } else null,
    if (state.canRename(s)) ContextMenuItem("Renombrar…") { state.askRename(s) } else null,
    if (state.canArchive(s) && Manage.archiveBlocked(s.agent, s.live) == null)
        ContextMenuItem("Archivar") { state.archive(s) } else null,
    ContextMenuItem("Copiar comando para retomar") { copy(resumeCommand(s)) },
    if (s.cwd != null) ContextMenuItem("Copiar ruta") { copy(s.cwd ?: "") } else null,
    ContextMenuItem("Copiar id") { copy(s.id) },
    if (s.project != null) ContextMenuItem("Filtrar por este proyecto") { state.updatePrefs { it.copy(project = s.project) } } else null,
    ContextMenuItem("Filtrar por este servidor") { state.updatePrefs { it.copy(server = s.server) } },
)

/**
 * Añade [t] resaltando las palabras de la búsqueda. Se busca en la versión
 * plegada de [t] y sus índices se aplican al texto tal como es.
 */
fun AnnotatedString.Builder.highlight(t: String, words: List<String>, base: Color = C.muted) {
    // Indices found in the folded copy are used to cut t, so this assumes fold() keeps every
    // character at the same position. With no words, nothing matches and all of t is appended
    // below in the base color.
    val f = t.fold()
    var i = 0
    while (i < t.length) {
        // The earliest match from i wins, and on a tie the word listed first wins. For t = "Hola
        // mundo" and words = ["mundo"], hit is (5, 5): "Hola " stays plain and "mundo" is
        // highlighted.
        val hit = words.mapNotNull { w -> f.indexOf(w, i).takeIf { it >= 0 }?.let { it to w.length } }
            .minByOrNull { it.first } ?: break
        if (hit.first > i) withStyle(SpanStyle(color = base)) { append(t.substring(i, hit.first)) }
        withStyle(SpanStyle(color = C.text, fontWeight = FontWeight.SemiBold, background = C.selText)) {
            append(t.substring(hit.first, hit.first + hit.second))
        }
        // Scanning resumes after the match, so highlighted spans never overlap.
        i = hit.first + hit.second
    }
    // Text after the last match, or all of t when nothing matched.
    if (i < t.length) withStyle(SpanStyle(color = base)) { append(t.substring(i)) }
}
