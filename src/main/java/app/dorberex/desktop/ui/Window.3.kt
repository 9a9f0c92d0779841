package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Chord
import app.dorberex.desktop.Region
import app.dorberex.desktop.Status
import app.dorberex.desktop.resolve
import app.dorberex.desktop.urgent
import app.dorberex.protocol.Turns
import app.dorberex.protocol.plural

// One-line hint: where the keyboard is and which keys do the next thing.
fun focusLine(state: AppState): String {
    val tab = state.shown
    val s = shownSession(state)
    val region = keyRegion(state)
    // Enter is judged with typing cleared and the clock at Long.MAX_VALUE, so any time- or
    // typing-dependent condition in resolve counts as settled.
    val snap = snap(state).copy(now = Long.MAX_VALUE, typing = false)
    val permits = resolve(Chord("Enter", true), region, snap) == Action.Permit
    // The first matching branch wins, so the palette outranks the focused field, and both outrank
    // every tab hint.
    return when {
        state.paletteOpen -> "Ir a… · {⎋} vuelve a donde estabas"
        state.fieldFocused -> {
            val r = state.rejecting?.let { k -> state.sessions.firstOrNull { it.key == k } }
            if (r != null) {
                "Indicaciones para «" +
                    (if (r.title.length > 32) r.title.take(31).trimEnd() + "…" else r.title) +
                    "» · {↩} envía · {⎋} cancela"
            } else {
                "Escribiendo · {↩} envía · {⎋} sale"
            }
        }
        tab == null -> {
            val n = now(state).needs
            // i is -1 when nowSel is not among the current needs, which skips the card-specific
            // hints.
            val i = n.indexOfFirst { it.key == state.nowSel }
            when {
                i >= 0 && permits ->
                    "Ahora · tarjeta ${i + 1} de ${n.size} · {⌘↩} permite · {⌘⌫} rechaza · {↑}{↓} elige"
                i >= 0 && region == Region.Now && state.statusOf(n[i]) == Status.Question ->
                    "Ahora · tarjeta ${i + 1} de ${n.size} · {⌘R} responde · {↑}{↓} elige"
                i >= 0 && region != Region.Now -> "Ahora · {⌃⌘3} para ir a las tarjetas"
                n.isNotEmpty() -> "Ahora · {⌘J} siguiente · {⌘K} ir a…"
                state.orgServers().isEmpty() -> "Ahora · agregá un servidor para empezar"
                else -> "Ahora · {⌘K} ir a… · {⌘T} nueva shell"
            }
        }
        tab.key == "mapa" -> "Mapa · {↑}{↓}{←}{→} eligen · {↩} abre"
        tab.key.startsWith("srv:") -> "Servidor · ${tab.server}"
        // These are identity checks, so only this exact tab object counts as the preview.
        s != null && tab.mode == "terminal" && state.preview !== tab &&
            region == Region.Terminal && state.statusOf(s).urgent && canActHere(s, state) ->
            (if (state.statusOf(s) == Status.Permission) "Pide permiso" else "Te pregunta") +
                " · {⌥⌘↑} pasa el teclado al pedido"
        permits -> "Pedido · {⌘↩} permite · {⌘⌫} rechaza"
        tab.mode == "terminal" && state.preview !== tab ->
            "Terminal · ${tab.server} · {⌃⌘2} vuelve a la lista"
        s != null ->
            (if (state.preview === tab) {
                "Vista previa · {↩} la mantiene abierta"
            } else {
                "Resultado · " + plural(
                    Turns.group(tab.messages, { it.role }, { it.kind }, { it.text }).size,
                    "turno",
                    "turnos",
                )
            }) + " · {⌃⌘2} vuelve a la lista"
        else -> "Terminal · ${tab.server}"
    }
}

// ── Key hint ─────────────────────────────────────────────────────────────

@Composable
fun KeyText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        var rest = text
        var first = true
        var prev = ' '
        fun gap(next: String) {
            // Garantía anti-pegado: entre dos textos hay blanco siempre (Row no mete
            // separación por defecto — las teclas salían pegadas: «permite⌘↩rechaza»).
            if (!first && prev != ' ' && next != "{" && next[0] != ' ') Spacer(Modifier.width(6.dp))
            first = false
            prev = next[next.length - 1]
        }
        while (rest.isNotEmpty()) {
            val open = rest.indexOf('{')
            if (open < 0) {
                gap(rest)
                // Only the trailing text can be ellipsized. Earlier pieces are only limited to one
                // line.
                Text(rest, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                break
            }
            if (open > 0) {
                // Sin espacio al borde: gap le suma el suyo y no debe quedar doble.
                val pre = rest.substring(0, open).trimEnd()
                gap(pre)
                Text(pre, style = style, maxLines = 1)
            }
            // Every '{' needs a matching '}'. Otherwise close is -1 and substring throws.
            val close = rest.indexOf('}', open)
            val chord = rest.substring(open + 1, close)
            gap("{")
            Kbd(chord, tone = KbdTone.Muted)
            rest = rest.substring(close + 1).trimStart()
        }
    }
}
