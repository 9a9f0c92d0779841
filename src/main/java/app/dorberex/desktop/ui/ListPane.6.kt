package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LBlank
import app.dorberex.desktop.LDormant
import app.dorberex.desktop.LDormantHead
import app.dorberex.desktop.LEmpty
import app.dorberex.desktop.LFilterLine
import app.dorberex.desktop.LGhost
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LItem
import app.dorberex.desktop.LLabel
import app.dorberex.desktop.LNeedsInNow
import app.dorberex.desktop.LNeedsMore
import app.dorberex.desktop.LOutside
import app.dorberex.desktop.LSession
import app.dorberex.desktop.LShell
import app.dorberex.desktop.LShellsHead
import app.dorberex.desktop.LShellsHint
import app.dorberex.desktop.LShellsMore
import app.dorberex.desktop.Status
import app.dorberex.desktop.relTime
import app.dorberex.protocol.plural

// Draws one row of the list pane, choosing the layout from the kind of item.
@Composable
private fun ListItemView(state: AppState, item: LItem, now: Long) {
    when (item) {
        is LFilterLine ->
            Row(
                Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    buildAnnotatedString {
                        append("Mostrando "); withStyle(SpanStyle(color = C.text)) { append("${item.shown}") }
                        append(" de ${item.total} ${item.noun}")
                    }, style = T.caption)
                Spacer(Modifier.width(8.dp))
                // The callback is remembered per state, so recompositions reuse the same lambda.
                // Clearing resets both the search text and the filters to the defaults.
                val clear = remember(state) { { state.listQuery = ""; state.updatePrefs { it.copy(filters = UiDefaults.DEFAULT_FILTERS) } } }
                Text("Limpiar", Modifier.click(onClick = clear, shape = R.xs).padding(horizontal = 4.dp),
                    style = T.caption.copy(color = C.text2))
            }
        is LGhost -> {
            val clear = remember(state) {
                {
                    state.listQuery = ""
                    state.updatePrefs { it.copy(filters = UiDefaults.DEFAULT_FILTERS) }
                }
            }
            // The padding before click keeps the 6dp edge outside the click area. The padding
            // after it indents the text inside that area.
            Row(
                Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = clear).padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Abierta: ${item.s.title} (fuera del filtro)", style = T.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        is LLabel ->
            Row(
                Modifier.fillMaxWidth().height(Sz.section).padding(start = 12.dp, top = 6.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Labels whose key starts with "srv:" are per-server headers. All other labels use
                // SectionTitle, tinted coral when item.coral is set.
                if (item.key.startsWith("srv:")) {
                    // Per-server header: server name plus its session count.
                    Text(item.text, Modifier.weight(1f, fill = false), style = T.groupTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(" · ${item.count}", style = T.meta)
                } else SectionTitle(item.text, item.count, if (item.coral) C.coral else C.muted)
            }
        is LNeedsInNow -> {
            // Switches to Ahora, moves focus there and selects the first entry that needs
            // attention. If that list is empty, nowSel becomes null.
            val go = remember(state) {
                { state.showNow(); state.focusRegion = "now"; state.nowSel = now(state).needs.firstOrNull()?.key }
            }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = go).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusGlyph(Status.Permission); Spacer(Modifier.width(8.dp))
                // plural picks the singular or plural phrase from item.n.
                Text(plural(item.n, "te necesita", "te necesitan"), style = T.meta.copy(color = C.coral))
                Text(" · en Ahora", style = T.meta); Spacer(Modifier.width(6.dp)); Kbd("⌘1", KbdTone.Muted)
            }
        }
        is LNeedsMore -> {
            val open = remember(state) { { state.showNow() } }
            Row(Modifier.fillMaxWidth().height(32.dp).padding(horizontal = 6.dp).click(onClick = open).padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ver las ${item.n} en Ahora", style = T.callout.copy(color = C.text2))
                Spacer(Modifier.width(6.dp)); Kbd("⌘1", KbdTone.Muted)
            }
        }
        is LOutside -> {
            val open = remember(state) { { state.showNow() } }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = open).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusGlyph(Status.Permission); Spacer(Modifier.width(8.dp))
                Text("${item.n} más fuera del filtro · ", style = T.meta)
                Text("Ver", style = T.meta.copy(color = C.text2))
            }
        }
        is LSession -> SessionRow(state, item, now)
        is LShellsHead -> ShellsHead(state, item)
        is LShell -> ShellRow(state, item.sh, item.suffix, item.runs, now)
        is LShellsMore -> {
            // This callback is remembered on state alone. item.n only feeds the label text.
            val open = remember(state) { { state.updatePrefs { it.copy(shellsMax = 0) } } }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = open).padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ver las ${item.n} shells", style = T.callout.copy(color = C.text2))
            }
        }
        is LShellsHint -> Text("Las shells siguen vivas aunque cierres la pestaña. Las retomás desde acá, el iPhone o con tmux attach.",
            Modifier.padding(start = 54.dp, top = 2.dp, end = 12.dp, bottom = 8.dp), style = T.caption)
        is LGroup -> GroupHeader(state, item)
        is LBlank -> {}
        // Collapsible header; clicking it toggles state.dormantOpen.
        is LDormantHead -> {
            val toggle = remember(state) {
                { state.dormantOpen = !state.dormantOpen }
            }
            // The top padding comes before the height, so the header's total height is Sz.section
            // plus 8dp. The extra gap above it does not respond to clicks.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(Sz.section).padding(horizontal = 6.dp)
                    .click(onClick = toggle).padding(start = 9.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron follows item.open, not state.dormantOpen directly. The list has to
                // be rebuilt after a toggle for the icon to flip.
                Ico(if (item.open) Icons.chevronDown else Icons.chevron, C.muted, 12.dp); Spacer(Modifier.width(8.dp))
                SectionTitle("Sin actividad reciente · ${plural(item.n, "proyecto", "proyectos")}")
            }
        }
        is LDormant -> {
            val view = remember(state, item) {
                {
                    // Only scope and activity are widened to ALL. Every other filter field is set
                    // to its default, not kept from the current prefs.
                    state.updatePrefs { it.copy(filters = UiDefaults.DEFAULT_FILTERS.copy(scope = FilterScope.ALL, activity = ActivityFilter.ALL)) }
                }
            }
            Row(
                Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = view).padding(start = 24.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.title, Modifier.weight(1f), style = T.groupTitle.copy(color = C.text2, fontWeight = FontWeight(500)),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Elapsed time is measured against the shared now from the caller, so all rows
                // drawn together use the same reference time.
                Text("${item.count} · ${relTime(item.lastMs, now)}", style = T.meta)
            }
        }
        is LEmpty -> Empty(item.title, item.body, modifier = Modifier.padding(start = 12.dp, top = 24.dp, end = 12.dp)) {
            val showAll = remember(state) {
                {
                    // When a text query is active, this clears only the two queries and leaves the
                    // filters as they are. Filters are reset only when there is no query, so
                    // getting back to the full list can take two clicks.
                    if (state.filterQuery.isNotEmpty()) { state.filterQuery = ""; state.listQuery = "" }
                    else state.updatePrefs { it.copy(filters = UiDefaults.DEFAULT_FILTERS) }
                }
            }
            // Without an action text no button is drawn, and showAll is never invoked.
            if (item.action != null) {
                Text(
                    item.action, Modifier.click(onClick = showAll)
                        .padding(horizontal = 8.dp, vertical = 8.dp).sizeIn(minHeight = Sz.hairline),
                    style = T.callout.copy(color = C.text2),
                )
            }
        }
    }
}
