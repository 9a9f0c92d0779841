package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorberex.desktop.Agents
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.HeldKeys
import app.dorberex.desktop.Session
import app.dorberex.desktop.Status
import app.dorberex.desktop.ago
import app.dorberex.desktop.questionOptions
import app.dorberex.desktop.questionText
import app.dorberex.desktop.urgent
import app.dorberex.protocol.optionGlosses
import app.dorberex.protocol.permissionBlock
import app.dorberex.protocol.permissionCommand
import app.dorberex.protocol.permissionHeadline
import app.dorberex.protocol.permissionObject
import app.dorberex.protocol.unboxed

import kotlinx.coroutines.delay

import java.util.Collections

/**
 * Access order is on, so every read moves an entry to the end. Once more than 8 screens are
 * stored, the least recently read one is dropped. Because reads change the order too, the map is
 * wrapped in a synchronized view.
 */
private val shotLines = Collections.synchronizedMap(object : LinkedHashMap<String, List<String>>(8, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?) = size > 8
})

// El texto plano que la terminal muestra de la sesión: hasta 200 líneas
// de historial + la pantalla. En demo, desde el ansi (parseado una vez
// por muestra y guardado en caché).
fun AppState.termLines(s: Session): List<String>? {
    val tab = (tabs + listOfNotNull(preview))
        .firstOrNull { it.session?.agentId == s.agentId && it.session?.id == s.id } ?: return null
    val t = tab.term
    if (t != null) {
        val buf = t.widget.terminalTextBuffer
        // The lock keeps the buffer from changing while lines are copied. The finally block
        // releases it even when a read throws.
        buf.lock()
        return try {
            val hist = buf.historyLinesCount.coerceAtMost(200)
            buildList {
                // Negative indices are history lines, so the oldest line comes first. With 500
                // history lines and a height of 40, this returns 200 + 40 = 240 lines.
                for (i in -hist until 0) add(buf.getLine(i).text)
                for (i in 0 until buf.height) add(buf.getLine(i).text)
            }
        } catch (_: Exception) {
            null
        } finally {
            buf.unlock()
        }
    }
    val ansi = tab.demoAnsi ?: return null
    // The key is the whole ansi text, so only an identical screen reuses its parsed lines.
    return shotLines.getOrPut(ansi) { termShot(ansi).lines.map { l -> l.joinToString("") { it.text } } }
}

// El cuadro de permiso que muestra la terminal de la sesión; con una
// terminal viva se relee cada 500 ms. null = no hay cuadro.
@Composable
fun rememberRequestBlock(state: AppState, s: Session): List<String>? {
    val live = (state.tabs + listOfNotNull(state.preview))
        .any { it.session?.agentId == s.agentId && it.session?.id == s.id && it.term != null }
    // The key is live, so the loop restarts when a terminal appears and stops ticking when there
    // is none.
    val tick by produceState(0, live) {
        while (live) {
            delay(500)
            value++
        }
    }
    // Reading tick ties this composable to the counter, so it recomposes every 500 ms and reads
    // the buffer again.
    tick // releer el buffer vivo en cada tick
    val lines = state.termLines(s) ?: return null
    // Solo cuenta como pedido si el cuadro trae `Do you want to`.
    return permissionBlock(lines)?.takeIf { block -> block.any { "Do you want to" in it } }
}

// Las primeras `max` líneas en un marco de código; si hay más, un
// degradado abajo indica que sigue.
@Composable
fun TermBlock(lines: List<String>, max: Int, modifier: Modifier = Modifier) {
    val shown = lines.take(max)
    Box(
        modifier.fillMaxWidth().clip(R.sm).background(C.codeBg).border(1.dp, C.border, R.sm),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            // An empty line is drawn as a space so it keeps its height.
            shown.forEach { l ->
                Text(
                    l.ifEmpty { " " },
                    style = T.code.copy(color = C.text2, fontSize = T.meta.fontSize, lineHeight = T.meta.lineHeight * 1.15f),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
        // The fade is drawn only when lines were cut.
        if (lines.size > max) Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(18.dp)
                .background(Brush.verticalGradient(listOf(C.codeBg.copy(alpha = 0f), C.codeBg))),
        )
    }
}

// Un botón por opción de la pregunta; con `armed`, el tip de cada uno
// lleva el número de la opción.
@Composable
fun OptionButtons(state: AppState, s: Session, opts: List<Pair<String, String>>, armed: Boolean, modifier: Modifier = Modifier) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        opts.forEach { (n, t) ->
            Tip("Responder $n: $t", shortcut = if (armed) n else null) {
                // The button is disabled while this session is already acting.
                val enab = s.canActHere(state) && s.key !in state.acting
                // Ancho natural del texto, con tope de 560 dp.
                Btn(
                    "$n  $t",
                    { state.reply(s, n) },
                    kind = BtnKind.Secondary, size = BtnSize.Sm, enabled = enab,
                    modifier = Modifier.widthIn(max = 560.dp).width(IntrinsicSize.Max),
                )
            }
        }
    }
}

// Los números 1..9 sin ⌘ responden la opción de una pregunta. La tecla se
// consume aunque se descarte por repetida o por llegar antes de 400 ms
// desde que se mostró el pedido.
fun AppState.answerKey(s: Session, e: KeyEvent, shownAt: Long): Boolean {
    // Keys with ⌘ are left for the sheet's shortcuts.
    if (e.type != KeyEventType.KeyDown || e.isMetaPressed) return false
    val n = when (e.key) {
        Key.One, Key.NumPad1 -> 1
        Key.Two, Key.NumPad2 -> 2
        Key.Three, Key.NumPad3 -> 3
        Key.Four, Key.NumPad4 -> 4
        Key.Five, Key.NumPad5 -> 5
        Key.Six, Key.NumPad6 -> 6
        Key.Seven, Key.NumPad7 -> 7
        Key.Eight, Key.NumPad8 -> 8
        Key.Nine, Key.NumPad9 -> 9
        else -> return false
    }
    // In these cases the key is not consumed and goes on to other handlers.
    if (statusOf(s) != Status.Question || !s.canActHere(this) || s.key in acting) return false
    val opts = questionOptions(agentLines[s.key]).map { it.first }
    // Option labels are matched as text, so 7 acts only if an option is labelled "7".
    if (n.toString() !in opts) return false
    val jvm = e.awtEventOrNull?.keyCode ?: -1
    if (!HeldKeys.isRepeat(jvm) && System.currentTimeMillis() - shownAt >= 400L)
        reply(s, n.toString())
    // Returns true even when the reply was skipped.
    return true
}

// La hoja que muestra el pedido de permiso o la pregunta de una sesión,
// con sus acciones: ⌘⏎ permite, ⌘⌫ rechaza, ⌘I cierra.
@Composable
fun ReadRequestSheet(state: AppState, start: Session) {
    // Uses the latest copy of the session. Falls back to the one it opened with if that is gone.
    val s = state.sessions.firstOrNull { it.key == start.key } ?: start
    val st = state.statusOf(s)
    // Keyed only on state, so close stays the same object and the remember keys of permit and
    // reject stay stable.
    val close = remember(state) { { state.readFor = null } }
    // Runs on open and on every status change.
    LaunchedEffect(st) { if (!st.urgent) close() } // dejó de ser urgente: cerrar
    // Cuándo se abrió la hoja sobre este pedido: las teclas de los
    // primeros 400 ms no deciden nada.
    val openedAt = remember(s.key, s.liveSince) { System.currentTimeMillis() }
    val can = s.canActHere(state) && st == Status.Permission
    // can is fixed when the lambda is built, and acting is checked again at call time. The sheet
    // closes before permit runs.
    val permit = remember(can, state, s, close) { { if (can && s.key !in state.acting) { close(); state.permit(s) } } }
    val reject = remember(can, state, s, close) { { if (can && s.key !in state.acting) { close(); state.reject(s) } } }
    val lines = state.termLines(s)
    val block = lines?.let { permissionBlock(it) }
    val onKey: (KeyEvent) -> Boolean = remember(openedAt, permit, reject, close) {
        { e ->
            if (e.type != KeyEventType.KeyDown || !e.isMetaPressed) false else {
                val jvm = e.awtEventOrNull?.keyCode ?: -1
                // Las repetidas y las que llegan antes de 400 ms se tragan sin actuar.
                val usable = !HeldKeys.isRepeat(jvm) && System.currentTimeMillis() - openedAt >= 400L
                when (e.key) {
                    Key.Enter, Key.NumPadEnter -> { if (usable) permit(); true }
                    Key.Backspace -> { if (usable) reject(); true }
                    Key.I -> { close(); true }
                    else -> false
                }
            }
        }
    }
    // A preview handler sees the key before the focused children do, so a child cannot swallow ⌘⏎
    // or ⌘⌫.
    Box(Modifier.onPreviewKeyEvent(onKey)) {
    Sheet(
        title = "Leer el pedido",
        onClose = close,
        width = 680.dp,
        footer = {
            Btn("Cerrar", close, BtnKind.Ghost, key = "\u238b", kbdTone = KbdTone.Muted)
            // Sin líneas de terminal y con control tmux: se ofrece abrirla.
            if (lines == null && s.control == "tmux") Btn("Abrir la terminal", {
                close()
                state.openSession(s); state.active?.let { state.showTerminal(it) }
            }, BtnKind.Secondary)
            if (can) {
                Spacer(Modifier.weight(1f))
                // liveTick combines key and liveSince, so it changes when either one does.
                Btn("Rechazar", reject, BtnKind.Destructive, enabled = s.key !in state.acting, key = "\u2318\u232b", liveTick = s.key + "|" + s.liveSince)
                Btn("Permitir", permit, BtnKind.Primary, enabled = s.key !in state.acting, key = "\u2318\u21a9", liveTick = s.key + "|" + s.liveSince)
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusGlyph(st)
            Spacer(Modifier.width(8.dp))
            AgentIcon(s.agent, size = 16.dp)
            Spacer(Modifier.width(8.dp))
            Text(s.name ?: s.title, Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.headline)
        }
        // Agente, servidor y desde cuándo espera.
        Text(listOf(Agents.name(s.agent), s.server, "esperando ${ago(s.sinceMs.takeIf { it > 0 } ?: s.lastMs, System.currentTimeMillis())}").joinToString(" · "), style = T.meta)
        when (st) {
            Status.Permission -> {
                Text(permissionHeadline(s.prompt) ?: "Te pide permiso para:", style = T.body)
                s.prompt?.let { Text("Pedido original: $it", style = T.meta) }
            }
            else -> {
                val said = state.agentLines[s.key]
                Text(
                    questionText(s.prompt, said) ?: "Te pregunta algo; la pregunta se ve en la terminal.",
                    style = T.body,
                )
                val qopts = questionOptions(said)
                if (qopts.isNotEmpty()) OptionButtons(state, s, qopts, armed = false)
            }
        }
        // El cuadro tal cual, con la glosa de cada opción debajo.
        if (block != null) SelectionContainer {
            Column(
                Modifier.fillMaxWidth().clip(R.md).background(C.codeBg)
                    .border(1.dp, C.border, R.md)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                val rows = unboxed(block)
                val gl = optionGlosses(rows)
                rows.forEachIndexed { i, l ->
                        val indent = l.length - l.trimStart(' ', '❯', '>').length
                        val nInd = Regex("^\\d[.)]\\s+").find(l.trimStart(' ', '❯', '>'))?.value?.length ?: 0
                        // Sangría colgante: las líneas que siguen se alinean
                        // tras la sangría y la numeración de la opción.
                        Text(
                            unbreakablePaths(l).ifEmpty { " " },
                            softWrap = true,
                            style = T.code.copy(
                                color = C.text2,
                                textIndent = TextIndent(restLine = (T.code.fontSize.value * 0.6f * (indent + nInd)).sp),
                            ),
                        )
                        gl[i]?.let { g ->
                            Text(glossText(g), Modifier.padding(start = 24.dp, bottom = 2.dp), style = T.callout.copy(color = C.text))
                        }
                }
            }
        } else if (lines == null) Text(
            "Abrí la terminal para ver ${permissionObject(s.prompt)}: el servidor no lo manda con el aviso.",
            style = T.callout,
        ) else {
            Text(
                "La terminal no muestra el cuadro del pedido.",
                style = T.callout,
            )
        }
    }
    }
}

// Pone un U+2060 (word joiner) tras cada `/`.
fun unbreakablePaths(line: String): String = line.replace("/", "/\u2060")

// La glosa de una opción tras una flecha; lo que va entre backticks, en
// la fuente de código.
fun glossText(g: String): AnnotatedString = buildAnnotatedString {
    append("→ ")
    // Parts at odd positions sit between backticks. For "run `ls /tmp` now", only "ls /tmp" gets
    // the code font. With an unmatched backtick, everything after it is styled as code.
    g.split('`').forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontFamily = T.code.fontFamily)) { append(unbreakablePaths(part)) } else append(part)
    }
}

// Las líneas del comando del cuadro sin las que están en blanco; null si
// no hay cuadro o no queda ninguna.
fun requestPreview(block: List<String>?): List<String>? {
    val parts = block?.let { permissionCommand(it) } ?: return null
    // If every line is blank, the result is null, not an empty list.
    return parts.filter { it.isNotBlank() }.ifEmpty { null }
}
