/*
 * Lets the user write and send a report. The text starts from the saved draft followed by any
 * prefill. It is written back through `saveReporteDraft` 400 ms after the last edit and again on
 * close. It is sent by `enviarReporte` in a coroutine guarded by `busy`. Reports sent while the
 * sheet is open collect newest first, and `Enviado` gives each one its own comment box.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.humanTimeout
import app.dorberex.protocol.ReporteDraft
import app.dorberex.protocol.ReporteFila
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reportar un error o una idea. El borrador queda en disco mientras se escribe (y al cerrar), así
 * que vuelve la próxima vez; lo que se abrió desde un aviso llega debajo del borrador. Los enviados
 * de esta vez quedan abajo, cada uno con su caja para sumar un comentario.
 */
@Composable
fun ReportesSheet(state: AppState) {
    var texto by remember {
        // A blank draft is dropped. With draft "A" and prefill "B" the field starts as "A", a
        // blank line, then "B"; with neither, it starts empty.
        mutableStateOf(listOfNotNull(state.reporteDraft?.texto?.takeIf { it.isNotBlank() }, state.reportePrefill).joinToString("\n\n"))
    }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val enviados = remember { mutableStateListOf<ReporteFila>() }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // A blank text is saved as null instead of as a draft holding only whitespace.
    val keep = { state.saveReporteDraft(texto.takeIf { it.isNotBlank() }?.let { ReporteDraft(it) }) }
    LaunchedEffect(Unit) {
        // The prefill now lives in the draft, so reopening does not add it twice.
        state.reportePrefill = null
        runCatching { focus.requestFocus() }
    }
    // Each change of `texto` cancels the pending effect and starts a new one, so the draft is
    // written only after 400 ms without typing.
    LaunchedEffect(texto) { delay(400); keep() }
    // Closing saves at once, so text typed within the last 400 ms is kept too.
    val close = { keep(); state.reportesSheet = false }
    val send = {
        if (texto.isNotBlank() && !busy) {
            busy = true
            // The text is captured here, so edits made while the request runs do not change what
            // is sent or recorded.
            val t = texto
            scope.launch {
                try {
                    val id = state.enviarReporte(t)
                    // Inserted at index 0 so the newest report is listed first.
                    enviados.add(0, ReporteFila(id, t))
                    // Clearing the field triggers the debounced save, which then passes null as
                    // the draft.
                    texto = ""
                    note = "Enviado. Gracias."
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine stops when the sheet's scope ends;
                    // any other failure keeps the text and shows the reason.
                    if (e is CancellationException) throw e
                    note = "No se pudo enviar: ${humanTimeout(e)}. El borrador queda guardado."
                } finally {
                    // `busy` is released after both success and failure, re-enabling Enviar.
                    busy = false
                }
            }
        }
    }
    // `onSubmit` calls `send` directly on ⌘↩, and `send` checks only the text and `busy`;
    // `reportesShown` gates just the button.
    Sheet(
        title = "Reportar un error o una mejora",
        onClose = close,
        width = 560.dp,
        footer = {
            Btn("Cerrar", close, BtnKind.Secondary, key = "\u238b")
            Btn(if (busy) "Enviando…" else "Enviar", send, BtnKind.Primary, key = "\u2318\u21a9",
                enabled = texto.isNotBlank() && !busy && state.reportesShown,
                disabledWhy = if (!state.reportesShown) "Este hub no recibe reportes" else null)
        },
        onSubmit = send,
    ) {
        Text(
            "Contá qué pasó (o qué te gustaría) y qué esperabas. Sale sin tus sesiones ni tus archivos.",
            style = T.body.copy(color = C.text2),
        )
        // Any edit clears the last result note.
        Field(
            texto, { texto = it; note = null }, "Qué pasó…",
            Modifier.fillMaxWidth().heightIn(min = 110.dp).clip(R.sm).background(C.surface).padding(8.dp),
            focus = focus, singleLine = false,
        )
        if (!state.reportesShown) Text("Este hub no recibe reportes ahora; el borrador queda guardado.", style = T.callout)
        // The colour follows the note's text: only the success message starts with "Enviado".
        note?.let { Text(it, style = T.callout.copy(color = if (it.startsWith("Enviado")) C.green else C.coral)) }
        if (enviados.isNotEmpty()) SectionTitle("Enviados", enviados.size)
        // Keying by id keeps each row's comment state with its report as newer reports are
        // inserted above it.
        for (f in enviados) key(f.id) { Enviado(state, f) }
    }
}

/** Un reporte enviado, con su caja de comentario. */
@Composable
private fun Enviado(state: AppState, f: ReporteFila) {
    // The comment and `busy` are kept as state holders and handed as such to `enviarComentario`,
    // not as plain values.
    val comentario = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Same guard as `send`: a blank comment or one already being sent is ignored, both from Enter
    // and from the button.
    val comentar = {
        if (comentario.value.isNotBlank() && !busy.value) {
            busy.value = true
            scope.launch { enviarComentario(state, f, comentario, busy) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(f.texto, style = T.callout.copy(color = C.text2), maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(
                comentario.value, { comentario.value = it }, "Sumar un comentario…",
                Modifier.weight(1f).clip(R.sm).background(C.surface).padding(6.dp), onEnter = comentar,
            )
            Btn("Comentar", comentar, BtnKind.Secondary, BtnSize.Sm, enabled = comentario.value.isNotBlank() && !busy.value)
        }
    }
}
