package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.ResAlert
import app.dorberex.protocol.Resources

/**
 * Card de recurso: `stats` del agente + alerta `res` si la hay.
 */
@Composable
fun ResourceCard(state: AppState, s: ServerState, a: ResAlert, modifier: Modifier = Modifier) {
    val st = s.stats
    val agentId = s.saved.agentId
    // Alerts without a group get no session, so canInterrupt stays false.
    val session = a.group?.let { state.sessionOf(agentId, it) }
    // Solo se puede interrumpir una sesión que está trabajando y sobre la que se puede actuar aquí
    val canInterrupt = session != null && session.live == "working" && session.canActHere(state)
    // The clip comes before drawBehind, so the 3dp coral strip on the left follows the rounded
    // corners. The 17dp start padding leaves room for it.
    Column(
        modifier
            .fillMaxWidth()
            .clip(R.md)
            .background(C.coralBg)
            .border(1.dp, C.coralBorder, R.md)
            .drawBehind { drawRect(C.coral, size = Size(3.dp.toPx(), size.height)) }
            .padding(start = 17.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ico(Icons.server, C.coral, 16.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                a.text,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = T.headline,
            )
        }
        if (st != null) {
            // The 26dp indent equals the 16dp icon plus the 10dp spacer, so this line lines up
            // under the headline text.
            Text(
                buildString {
                    if (a.kind == "mem") {
                        append(
                            "Memoria ${Resources.pct(Resources.memUsedRatio(st.mem) * 100)}" +
                                " \u00b7 quedan ${Resources.bytes(Resources.memAvail(st.mem))}"
                        )
                        Resources.memHighSince(st)?.let {
                            // Elapsed milliseconds become whole minutes, floored at 1: 150000 ms
                            // shows "2 min", and 30000 ms would give 0, so it shows "1 min".
                            append(" \u00b7 hace ${((st.at - it) / 60000).coerceAtLeast(1L)} min")
                        }
                    } else {
                        // Any kind other than "mem" is shown as disk; with no `disk` nothing is
                        // appended and the line is empty.
                        a.disk?.let {
                            append("Disco ${Resources.pct(it.usedRatio * 100)} \u00b7 ${Resources.diskLine(it)}")
                        }
                    }
                },
                Modifier.padding(start = 26.dp),
                style = T.meta,
            )
        }
        Spacer(Modifier.height(6.dp))
        ActionsRow(
            Modifier.padding(start = 26.dp),
            { ServerResourcesButton(state, s) },
        ) {
            AlertActions(canInterrupt, state, session, a, agentId)
        }
    }
}
