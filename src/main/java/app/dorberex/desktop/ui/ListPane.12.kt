/*
 * Builds the session list panel from the shared AppState: a title row, a search row, a lazy list
 * of SessionRow entries and an add-server button. The panel only renders state and forwards input.
 * It writes the query, the prefs, focusRegion and pairOpen back into AppState, and the rows come
 * from state.listItems.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LItem
import app.dorberex.desktop.UiPrefs

@Composable
fun ListPane(
    state: AppState,
    modifier: Modifier = Modifier,
    /** Espacio extra a la izquierda del título. */
    titleInset: Dp = 0.dp,
    /** Como panel flotante no se recorta su contenido. */
    overlay: Boolean = false,
) {
    val p = state.prefs
    var listFocused by remember { mutableStateOf(false) }
    val items: List<LItem> = state.listItems
    // Read once per composition and passed to every row, so all rows compare against the same
    // instant; it only advances when the panel recomposes.
    val now = System.currentTimeMillis()
    // Without clipping, an overlay panel's content may draw past its bounds.
    Column(modifier.fillMaxHeight().let { if (overlay) it else it.clipToBounds() }) {
        // Título según la vista activa.
        val total = state.sessions.size + state.servers.size
        // The start padding adds titleInset to 12.dp; for example, an inset of 8.dp gives 20.dp.
        Row(
            Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp).padding(start = 12.dp + titleInset, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A view missing from VIEW_TITLES falls back to the "all" title.
            Text(VIEW_TITLES[p.view] ?: "Todas", Modifier.semantics { heading() }, style = T.headline)
            Spacer(Modifier.width(8.dp))
            // The count is sessions plus servers, not the rows shown, so 5 sessions and 2 servers
            // read 7 whatever the query or filters.
            Text(total.toString(), style = T.meta)
            Spacer(Modifier.weight(1f))
            ListMenu(state)
        }
        Row(
            Modifier.fillMaxWidth().padding(start = Sp.md, top = Sp.xs, end = Sp.md, bottom = Sp.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            var focused by remember { mutableStateOf(false) }
            SearchField(
                value = state.listQuery,
                onValueChange = { state.listQuery = it },
                modifier = Modifier.weight(1f).onFocusChanged { focused = it.isFocused },
            )
            // Vacía los cuatro filtros por conjunto.
            Btn("Limpiar", onClick = {
                state.updatePrefs {
                    // Only the four filter sets are emptied; the search text lives in
                    // state.listQuery and stays as typed.
                    it.copy(
                        statusFilter = emptySet(),
                        hostFilter = emptySet(),
                        projectFilter = emptySet(),
                        tagFilter = emptySet(),
                    )
                }
            }, kind = BtnKind.Ghost, size = BtnSize.Sm)
        }
        // The weight gives the list all the height left between the header rows and the bottom
        // button.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .onFocusChanged {
                    listFocused = it.isFocused
                    // focusRegion is set only on gaining focus; losing it leaves the last value in
                    // place.
                    if (it.isFocused) state.focusRegion = "list"
                }
                .focusable()
                .semantics { contentDescription = "Lista de sesiones, $total" },
        ) {
            // Keys must be unique among items, since LazyColumn rejects duplicates. Keying by
            // item.key keeps each row's state when the list reorders. contentType by class lets
            // rows of the same LItem subclass reuse each other's layouts.
            items(items, key = { it.key }, contentType = { it::class }) { item ->
                SessionRow(item = item, state = state, focused = listFocused, now = now)
            }
        }
        // Only flags pairOpen in state; whatever reads that flag shows the pairing UI.
        Btn("Agregar servidor…", onClick = { state.pairOpen = true }, kind = BtnKind.Ghost, size = BtnSize.Sm)
    }
}

/** Títulos de las vistas de la lista. */
private val VIEW_TITLES = mapOf("all" to "Todas", "server" to "Por servidor", "project" to "Por proyecto")

/** Selecciona la vista por servidor. */
private fun selectServerView(p: UiPrefs): UiPrefs = p.copy(view = "server")

/** Selecciona la vista por proyecto. */
private fun selectProjectView(p: UiPrefs): UiPrefs = p.copy(view = "project")
