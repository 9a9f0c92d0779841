package app.dorberex.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Status
import app.dorberex.protocol.AvisoRuta

// Acciones del toast de avisos: «Ver respuestas» abre la ruta del aviso y la X lo descarta.
@Composable
private fun toastAnswersButton(state: AppState, ruta: AvisoRuta) {
    Btn("Ver respuestas", { state.abrirAviso(ruta) }, BtnKind.Primary, BtnSize.Md)
    Spacer(Modifier.width(4.dp))
    IconBtn(Icons.Close, "Cerrar", { state.avisoLote = null }, tint = C.text2, size = 28.dp)
}

@Composable
private fun toastErrorLead(err: String?) {
    // El lead del toast: glifo de estado si hubo error, tilde verde si salió bien.
    if (err != null) {
        StatusGlyph(Status.Permission, size = 12.dp)
    } else {
        Ico(Icons.Check, C.green, size = 18.dp)
    }
}

// Acciones del toast de error: «Reportar esto» y cerrarlo.
@Composable
private fun toastErrorActions(err: String?, state: AppState) {
    // «Reportar esto» solo si procede (hay error y los reportes están visibles); el error
    // prellena el reporte. El botón X cierra el toast.
    if (err != null && state.reportesShown) {
        Btn("Reportar esto", {
            // The error note is cleared before the reports open, so the toast closes when the
            // report appears.
            state.actionNote = null
            state.openReportes(prefill = "✗ $err")
        }, BtnKind.Secondary, BtnSize.Md)
        Spacer(Modifier.width(4.dp))
    }
    // The toast shows either the error note or the success note, so the X clears whichever one err
    // says is on screen; clearing the other would leave the toast up.
    IconBtn(Icons.Close, "Cerrar",
        { if (err != null) state.actionNote = null else state.okNote = null },
        tint = C.text2, size = 28.dp)
}

// Toast de archivado: «Deshacer» y el cierre. La X usa el color de fondo atenuado.
@Composable
private fun archivedToastActions(state: AppState) {
    Btn("Deshacer", { state.undoArchive() }, BtnKind.Primary, BtnSize.Md)
    Spacer(Modifier.width(4.dp))
    // Closing only clears archived; it does not call undoArchive.
    IconBtn(Icons.Close, "Cerrar", { state.archived = null },
        tint = C.bg.copy(alpha = 0.7f), size = 28.dp)
}

// Entrada del toast: aparece con fundido y sube desde 24dp más abajo.
private fun toastFrameEnter(enter: Animatable<Float, *>): Modifier =
    Modifier.graphicsLayer {
        alpha = enter.value
        // At enter.value 0 the toast is transparent and 24dp lower; at 0.5 it is half opaque and
        // 12dp lower; at 1 it is in place.
        translationY = (1f - enter.value) * 24.dp.toPx()
    }

// Barra lateral de 4dp con el color del tono.
private fun Modifier.toastFrameBar(tone: ToastTone): Modifier =
    drawBehind { drawRect(tone.bar, size = Size(4.dp.toPx(), size.height)) }
