package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Updater
import app.dorberex.protocol.plural
import kotlinx.coroutines.delay
import java.awt.Desktop

@Composable
private fun StatusBar(state: AppState) {
    val servers = state.orgServers()
    // Reconnecting servers are not counted as down.
    val down = servers.filter { !it.online && !it.reconnecting }

    Column(Modifier.fillMaxWidth().background(C.panel)) {
        HRule()
        Row(
            Modifier.fillMaxWidth().height(Sz.status - 1.dp).padding(horizontal = 12.dp),
            verticalAlignment = CenterVertically,
        ) {
            // The left group takes the leftover width and clips its overflow, so the update and
            // server counts on the right always keep their space.
            Row(Modifier.weight(1f).clipToBounds(), verticalAlignment = CenterVertically) {
                Tip("Lo que ves viaja cifrado entre esta Mac y el servidor; ni Dorberex puede leerlo.") {
                    Icon("lock", tone = C.text2)
                }
                Spacer(Modifier.width(16.dp))
                VRule(modifier = Modifier.height(12.dp))
                Spacer(Modifier.width(16.dp))
                KeyText(focusLine(state), T.caption)

                val forgetting = state.forgetting
                // Only one notice shows. A pending forget beats the log, and the log beats the
                // hint.
                val notice = forgetting?.let { "Olvidaste ${it.saved.name}" } ?: state.log ?: state.hint
                if (notice != null) {
                    Spacer(Modifier.width(16.dp))
                    VRule(modifier = Modifier.height(12.dp))
                    Spacer(Modifier.width(16.dp))
                    // The prompt glyph marks only log notices, so it stays hidden while a forget
                    // notice overrides the log.
                    if (state.log != null && state.forgetting == null) {
                        Text("›_", style = T.meta.copy(color = C.green))
                        Spacer(Modifier.width(6.dp))
                    }
                    KeyText(notice, T.meta.copy(color = C.text2))
                    if (state.forgetting != null) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Deshacer",
                            Modifier.click({ state.undoForget() }).padding(horizontal = 4.dp),
                            style = T.caption.copy(color = C.green),
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            updateReady()?.let {
                Text("Dorberex $it está lista · ", style = T.caption.copy(color = C.text2))
                Text(
                    "Reiniciar ahora",
                    Modifier.click({ state.updateNow() }).padding(horizontal = 4.dp),
                    style = T.caption.copy(color = C.green),
                )
                Spacer(Modifier.width(12.dp))
            }
            // A download offer appears only when no update is already waiting for a restart, so
            // the two never show together.
            if (updateReady() == null) Updater.available?.let {
                Text(
                    "Hay una versión nueva: Dorberex ${it.version} · ",
                    style = T.caption.copy(color = C.text2),
                )
                Text(
                    "Bajar .deb",
                    Modifier.click({
                        // Failures to open the browser are swallowed, for example when `Desktop`
                        // is unsupported on this system.
                        runCatching { Desktop.getDesktop().browse(java.net.URI(it.url)) }
                    }).padding(horizontal = 4.dp),
                    style = T.caption.copy(color = C.green),
                )
                Spacer(Modifier.width(12.dp))
            }
            Text(
                plural(servers.size, "servidor", "servidores"),
                style = T.caption,
                maxLines = 1,
            )
            // The link opens only the first down server, even when several are offline.
            if (down.isNotEmpty()) Text(
                " · ${down.size} sin conexión",
                Modifier.click(
                    { state.showServer(down.first()) },
                    label = "Ver ${down.first().saved.name}",
                    shape = R.xs,
                ),
                style = T.caption.copy(color = C.coral),
                maxLines = 1,
            )
        }
    }
    // Los avisos se van solos a los seis segundos.
    LaunchedEffect(state.log) {
        // The effect is keyed on the value, so a new message restarts the six-second wait, and
        // clearing it to null relaunches an effect that does nothing.
        if (state.log != null) { delay(6_000); state.log = null }
    }
    LaunchedEffect(state.hint) {
        if (state.hint != null) { delay(6_000); state.hint = null }
    }
}
