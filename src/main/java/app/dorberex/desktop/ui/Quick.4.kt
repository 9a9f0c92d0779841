package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import app.dorberex.protocol.Encargo

// ── Bloque Kickoff ────────────────────────────────────────────────────────────
//
// La tarjeta con lo que se le pidió al agente: “Le pediste” y el origen
// sobre fondo verde. Plegada sólo deja esa línea; desplegada muestra el
// mensaje completo.

/** Tarjeta `greenBg`: “Le pediste” + origen; alternable para el mensaje. */
@Composable
internal fun KickoffAsk(agent: String, text: String) {
    // Se vuelve a plegar cuando cambia el mensaje.
    var open by remember(text) { mutableStateOf(false) }
    // Caps the card at 720dp wide.
    Column(
        modifier = Modifier.widthIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionTitle("Le pediste")
        Box(
            Modifier.clip(R.md).background(C.greenBg)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The "!!" throws if Encargo.texto returns null, so the "enviadoApp" key must always
            // resolve; the agent name fills its "origen" slot.
            Text(
                Encargo.texto("enviadoApp", mapOf("origen" to agent))!!,
                style = T.reading.copy(color = C.text),
            )
        }
        // The label tracks the state it toggles. Because open is remembered per text, a new
        // message comes back folded.
        Link(if (open) "Ocultar mensaje" else "Ver mensaje") { open = !open }
        if (open) {
            // The full message is only composed while open, so a folded card shows just the
            // heading and the line above.
            Text(
                text,
                Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp),
                style = T.code.copy(color = C.text2),
            )
        }
    }
}
