package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C

import java.util.Locale

/** Selector de organización, con aviso de pendientes en otras orgs. */
@Composable
private fun OrgPicker(state: AppState) {
    var open by remember { mutableStateOf(false) }
    val cur = state.orgView
    // The name comes first from orgView, then from the membership matching currentOrg, and falls
    // back to "Personal".
    val curName = cur?.name ?: state.memberships.find { it.org == state.currentOrg }?.name ?: "Personal"

    val elsewhere = state.pendingElsewhere()
    Box(Modifier.padding(horizontal = 6.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
        val summary = elsewhere.entries.joinToString(" · ") { (cid, n) ->
            if (n == 1) "1 pendiente en ${cid}" else "$n pendientes en ${cid}"
        }
        // The row grows from 36 to 44 dp only when the pending-summary line is shown beneath the
        // name.
        Row(
            Modifier.fillMaxWidth().height(if (summary.isEmpty()) 36.dp else 44.dp)
                .click({ open = true }, label = "Organización: $curName" + if (summary.isEmpty()) "" else ". $summary")
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.currentOrg == null) BrandMark(20.dp) else OrgInitial(curName, 20.dp)
            Spacer(Modifier.width(10.dp))
            // Without fill, the column can shrink, so a long name gets an ellipsis instead of
            // pushing the chevron out.
            Column(Modifier.weight(1f, fill = false)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(curName, Modifier.weight(1f, fill = false), style = T.body.copy(fontWeight = FontWeight(600)),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.width(6.dp)); Ico(Icons.chevronDown, C.muted, 12.dp)
                }
                if (summary.isNotEmpty()) {
                    Text(summary, style = T.caption.copy(color = C.coral),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        DropdownMenu(open, { open = false }, modifier = Modifier.background(C.raised)) {
            Text("Mis organizaciones", style = T.caption, color = C.fg3,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            state.memberships.forEach { m ->
                DropdownMenuItem(text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OrgInitial(m.name, 18.dp); Spacer(Modifier.width(8.dp))
                        Text(m.name, Modifier.weight(1f)); if (m.org == state.currentOrg) Ico(Icons.check, C.accent, 12.dp)
                    }
                }, onClick = { open = false; state.switchOrg(m.org) })
            }
            // Orgs with the most pending items are listed first.
            val pendientes = elsewhere.entries.sortedByDescending { it.value }
            if (pendientes.isNotEmpty()) {
                HorizontalDivider(color = C.border)
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Text("Pendientes en otras orgs", style = T.caption, color = C.coral, modifier = Modifier.weight(1f))
                    Text(if (elsewhere.values.sum() == 1) "1 total" else "${elsewhere.values.sum()} total",
                        style = T.caption, color = C.fg3)
                }
                // These rows show the org key itself, not a membership name, and switch to that
                // key on click.
                pendientes.forEach { (cid, n) ->
                    DropdownMenuItem(text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OrgInitial(cid, 18.dp); Spacer(Modifier.width(8.dp))
                            Text(cid, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
                            Text(if (n == 1) "1 pendiente" else "$n pendientes", style = T.caption, color = C.coral)
                        }
                    }, onClick = { open = false; state.switchOrg(cid) })
                }
            }
            // This item does not create anything. It only closes the menu and sets the status
            // line.
            DropdownMenuItem(text = { Text("Nueva organización") }, onClick = {
                open = false; state.statusLine = "Desde el panel web: panel.example → Settings"
            })
        }
    }
}

/**
 * Iniciales de rail desde el nombre: primera letra del primer segmento más la del segundo
 * (sin ceros a la izquierda si es numérico); sin segundo segmento, las dos primeras letras.
 */
fun railInitials(name: String, all: List<String>): String {
    // Separators are split out and empty pieces dropped, so repeated, leading or trailing
    // separators never produce an empty segment.
    val segs = name.split('-', '_', ' ', '.').filter { it.isNotEmpty() }
    val second = segs.getOrNull(1)?.let { s ->
        if (s[0].isDigit()) s.trimStart('0').ifEmpty { "0" }.take(1) else s.take(1)
    }
    // segs[0] is non-empty here because a second segment exists. Otherwise the raw name is used,
    // so "acme" gives "AC" and a one-letter name gives one letter.
    val base = if (second != null) "${segs[0][0]}$second" else name.take(2)
    // Locale.ROOT keeps the result independent of the default locale, which would otherwise change
    // how letters like "i" are uppercased.
    return base.uppercase(Locale.ROOT)
}
