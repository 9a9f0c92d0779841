/*
 * Draws pieces of a list pane: a collapsible group header, a plain section heading and a tinted
 * message banner. The group header reads an LGroup and changes nothing itself. It only writes
 * preferences through state.updatePrefs, so collapsing or filtering takes effect wherever those
 * preferences are read.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LGroup

@Composable
private fun GroupHeader(state: AppState, g: LGroup) {
    // Map plus pair replaces any existing entry for g.group. Each call therefore stores the
    // opposite of the current g.collapsed, so repeated clicks flip it. The context menu and the
    // row click share this lambda.
    val collapse = { state.updatePrefs { p -> p.copy(groupCollapsed = p.groupCollapsed + (g.group to !g.collapsed)) } }
    // The first group gets 4dp top padding and no divider; every later group gets 8dp and a rule
    // above it.
    Column(modifier = Modifier.fillMaxWidth().padding(top = if (g.first) 4.dp else 8.dp)) {
        if (!g.first) HRule(C.border, modifier = Modifier.padding(horizontal = 12.dp))
        ContextMenuArea(items = {
            // Project-only actions apply to named "prj:" groups, not the bare prefix.
            val isProject = g.group.startsWith("prj:") && g.group != "prj:"
            listOfNotNull(
                ContextMenuItem(if (g.collapsed) "Desplegar" else "Plegar", collapse),
                ContextMenuItem("Filtrar por este proyecto") {
                    // Narrows the filter to exactly this one group and also turns group view off.
                    state.updatePrefs { p -> p.copy(filterPrefixes = listOf(g.group), groupView = false) }
                }.takeIf { isProject },
                ContextMenuItem("Ver en todos los servidores") {
                    // Leaves the filters alone and only sets groupId to this group's key.
                    state.updatePrefs { p -> p.copy(groupId = g.group) }
                }.takeIf { isProject },
            )
        }) {
            Row(Modifier.fillMaxWidth().clickable(onClick = collapse).padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The glyph follows g.collapsed, so the header shows the current state rather than
                // the action.
                ChevronGlyph(
                    if (g.collapsed) ChevronGlyph.Janouri else ChevronGlyph.Chevron,
                    modifier = Modifier.padding(end = 8.dp),
                    color = C.fg3,
                )
                // weight(1f) gives the label the leftover width, so a long label ellipsizes
                // instead of pushing the count out of the row.
                GlyphText(
                    g.label,
                    modifier = Modifier.weight(1f),
                    color = C.fg3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 10.5.sp,
                )
                Text("${g.count}", color = C.fg4.color, fontSize = 10.5.sp)
            }
        }
    }
}

@Composable
private fun SecHeader(text: String) {
    Box(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 5.dp), Alignment.CenterStart) {
        GlyphText(text, color = C.fg4, fontSize = 10.5.sp)
    }
}

@Composable
private fun Flash(msg: String) {
    val bg = C.blueGlow
    // Padding comes before background and border, so the tinted box sits 12dp in from the pane
    // edges. The later padding only insets the text inside the fixed 32dp height.
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 4.dp)
        .background(bg, RoundedCornerShape(7.dp)).border(1.dp, C.blueLine, RoundedCornerShape(7.dp)).height(32.dp)
        .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(msg, color = C.blue, fontSize = 11.5.sp)
    }
}
