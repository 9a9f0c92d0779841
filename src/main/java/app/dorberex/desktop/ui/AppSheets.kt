package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Updater
import app.dorberex.desktop.isMac

/** Acerca de Dorberex: la versión y buscar actualizaciones. */
@Composable
fun AboutSheet(state: AppState) {
    val close = remember(state) { { state.aboutOpen = false } }
    Sheet(
        title = "Acerca de Dorberex",
        onClose = close,
        width = 420.dp,
        footer = {
            Btn("Buscar actualizaciones…", { state.checkUpdatesNow() }, BtnKind.Ghost)
            Spacer(Modifier.weight(1f))
            Btn("Listo", close, BtnKind.Secondary, key = "\u238b")
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandMark(32.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Dorberex", style = T.brand)
                Text("Versión ${Updater.version}", style = T.meta)
            }
        }
        Text(
            "Mirá y manejá desde acá las sesiones de tus agentes y tus shells en tus servidores.",
            style = T.body.copy(color = C.text2),
        )
        (updateReady()?.let { "Dorberex $it está lista: reiniciá para usarla." } ?: Updater.blocked()?.let { "No se actualiza sola: $it." })
            ?.let { Text(it, style = T.callout) }
    }
}

/** Ajustes: tamaño de la interfaz, cómo se abren las sesiones, movimiento y el cierre de la ventana. */
@Composable
fun SettingsSheet(state: AppState) {
    val close = remember(state) { { state.settingsOpen = false } }
    val p = state.prefs
    Sheet(
        title = "Ajustes",
        onClose = close,
        width = 520.dp,
        footer = { Btn("Listo", close, BtnKind.Secondary, key = "\u238b") },
    ) {
        Setting("Tamaño de la interfaz") {
            // The nearest step is shown as chosen, the same rounding the zoom chords use.
            val cur = UI_SCALES.firstOrNull { it >= p.uiScale - 0.01f } ?: UI_SCALES.last()
            Segmented(UI_SCALES.map { it.toString() to "${(it * 100).toInt()} %" }, cur.toString(),
                { v -> state.updatePrefs { it.copy(uiScale = v.toFloat()) } })
        }
        Setting("Al abrir una sesión") {
            Segmented(listOf("messages" to "Resultado", "terminal" to "Terminal"), p.sessionMode ?: "messages",
                { state.rememberMode(it) })
        }
        Setting("Movimiento") {
            ToggleChip("Reducir el movimiento", p.reduceMotion) {
                val on = !p.reduceMotion
                state.updatePrefs { it.copy(reduceMotion = on) }
                // The system setting can only turn it on, as at start.
                A11y.reduceMotion = on || A11y.systemReduceMotion
            }
        }
        if (isMac) Setting("Al cerrar la ventana") {
            Segmented(listOf("menubar" to "Sigue en la barra de menús", "quit" to "Sale de Dorberex"), p.onClose,
                { v -> state.updatePrefs { it.copy(onClose = v) } })
        }
    }
}

@Composable
private fun Setting(label: String, control: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle(label)
        control()
    }
}

/** Ayuda: lo básico, los atajos que más se usan y adónde seguir. */
@Composable
fun HelpSheet(state: AppState) {
    val close = remember(state) { { state.helpSheet = false } }
    Sheet(
        title = "Ayuda",
        onClose = close,
        width = 560.dp,
        footer = {
            Btn("Atajos de teclado", { close(); state.shortcutsOpen = true }, BtnKind.Ghost, key = "\u2318/")
            if (state.reportesShown) Btn("Reportar algo", { close(); state.openReportes() }, BtnKind.Ghost)
            Spacer(Modifier.weight(1f))
            Btn("Listo", close, BtnKind.Secondary, key = "\u238b")
        },
    ) {
        Text(
            "Dorberex te muestra las sesiones de tus agentes en tus servidores y te avisa cuando una te " +
                "necesita: un permiso, una pregunta o un turno terminado.",
            style = T.body.copy(color = C.text2),
        )
        SectionTitle("Empezar")
        Text(
            "Agregá un servidor con el código que muestra al instalarlo. Sus sesiones y shells aparecen " +
                "en la lista; la vista Ahora junta las que esperan por vos.",
            style = T.body.copy(color = C.text2),
        )
        SectionTitle("Lo más usado")
        for ((keys, what) in listOf(
            "\u2318K" to "Ir a una sesión o una acción",
            "\u2318J" to "La siguiente que te necesita",
            "\u2318\u21a9  \u2318\u232b" to "Permitir o rechazar el pedido que ves",
            "\u2318R" to "Responder",
            "\u2318T" to "Nueva shell",
            "\u2318N" to "Abrir un agente",
        )) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(what, Modifier.weight(1f), style = T.callout.copy(color = C.text2))
            Kbd(keys)
        }
    }
}
