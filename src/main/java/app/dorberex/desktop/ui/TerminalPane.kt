package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Tab
import javax.swing.SwingUtilities

/**
 * La terminal de [tab] dentro de la ventana: el widget de su [Tab.term] y, arriba, el estado de
 * la conexión y el tamaño ajeno. Sin terminal muestra la nota de la pestaña.
 */
@Composable
fun TerminalPane(state: AppState, tab: Tab, modifier: Modifier = Modifier) {
    Column(modifier.background(C.bg)) {
        tab.link?.let { link ->
            val line = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            // "Sin conexión · Reintentar": vuelve a reconectar y a enganchar la terminal.
            if (link.startsWith("○")) Box(line) { Link(link) { retry(state, tab) } }
            else Text(link, line, style = T.callout)
        }
        tab.foreign?.let { Text(it, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), style = T.callout) }
        val term = tab.term
        // Una terminal nueva (al reenganchar) trae otro widget: otro panel.
        // El panel Swing se pinta sobre cualquier capa de Compose: con una hoja o la paleta abierta, se hace a un lado.
        // Si las teclas estaban en el widget, las toma lo que se abrió, o la ventana (keysBack en MainV2).
        if (term != null && state.covered) Box(Modifier.fillMaxSize())
        else if (term != null) key(term) {
            SwingPanel(factory = { term.widget }, modifier = Modifier.fillMaxSize())
            // Una pestaña que se muestra mientras las teclas estaban en una terminal, o cuando la ventana se las da, se las queda.
            LaunchedEffect(state.focusRegion) { if (state.focusRegion == "terminal") SwingUtilities.invokeLater { term.widget.requestFocusInWindow() } }
        } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(tab.note ?: "abriendo…", style = T.callout)
        }
    }
}

private fun retry(state: AppState, tab: Tab) {
    val s = state.serverOf(tab.agentId) ?: return
    state.cutTerm(tab)
    s.channel?.let { state.reattach(tab, s, it) } ?: state.connect(s)
}
