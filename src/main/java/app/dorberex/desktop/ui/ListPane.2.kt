package app.dorberex.desktop.ui

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LItem
import app.dorberex.desktop.LSession
import app.dorberex.desktop.LShell
import app.dorberex.desktop.UiPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun rowKey(it: LItem): String? = when (it) {
    is LSession -> "s:${it.s.id}"
    is LShell -> "sh:${it.sh.agentId}:${it.sh.name}"
    else -> null
}

private fun selectRow(state: AppState, it: LItem) {
    when (it) {
        is LSession -> state.select(it.s)
        is LShell -> if (it.runs != null) state.select(it.runs) else state.selectShell(it.sh)
        else -> Unit
    }
}

/**
 * Navegación del panel izquierdo: solo actúa cuando NO hay un campo de texto con foco.
 * ↑/↓ mueven la selección (⌘ salta al extremo, ⌥ va grupo a grupo); ←/→ pliegan o despliegan
 * el grupo de la fila; Enter abre la fila (⌥+Enter la abre en segundo plano).
 */

private fun listKey_yNyilXM(
    state: AppState, e: KeyEvent,
    items: List<LItem>, rows: List<LItem>,
    listState: LazyListState, scope: CoroutineScope,
    onSelectionChange: () -> Unit,
): Boolean {
    // Returning false lets the key reach other handlers while a text field has focus, on key-up,
    // or when the list is empty.
    if (e.type != KeyEventType.KeyDown || state.fieldFocused || rows.isEmpty()) return false
    // A selection that is not among the visible rows counts as the first row.
    val cur = rows.indexOfFirst { it.key == state.listSel }.coerceAtLeast(0)
    fun moveTo(index: Int): Boolean {
        // Clamping keeps the selection at the ends, so Down on the last row stays there. An index
        // of -1 becomes row 0.
        val to = index.coerceIn(0, rows.lastIndex)
        state.listSel = rows[to].key; onSelectionChange()
        scope.launch { holdAdjustItem(listState, to, items, rows) }
        return true
    }
    // A group row is its own group; any other row belongs to the nearest group above it, or to
    // none.
    fun groupOf(r: LItem) = if (r is LGroup) r else {
        val ri = items.indexOf(r)
        items.subList(0, ri).findLast { it is LGroup } as LGroup?
    }
    return when (e.key) {
        Key.DirectionDown -> when {
            e.isMetaPressed -> moveTo(rows.lastIndex)
            e.isAltPressed -> {
                val at = items.indexOf(rows[cur])
                val next = items.drop(at + 1).indexOfFirst { it is LGroup }
                // Maps back to an index in the full list, e.g. at=3 and next=2 give 6.
                val target = if (next >= 0) at + 1 + next else null
                // If the next group has no session or shell, this takes one from a later group. If
                // none is found, the selection goes to the last row.
                val r = target?.let { t -> items.drop(t).firstOrNull { it is LSession || it is LShell } }
                if (r != null) moveTo(rows.indexOf(r)) else moveTo(rows.lastIndex)
            }
            else -> moveTo(cur + 1)
        }
        Key.DirectionUp -> when {
            e.isMetaPressed -> moveTo(0)
            e.isAltPressed -> {
                // With no group above, gi is 0, so there is no previous group and the selection
                // goes to row 0.
                val g = groupOf(rows[cur]); val gi = if (g != null) items.indexOf(g) else 0
                val prevG = items.subList(0, gi).findLast { it is LGroup }
                val r = prevG?.let { pg -> items.drop(items.indexOf(pg)).firstOrNull { it is LSession || it is LShell } }
                moveTo(if (r != null) rows.indexOf(r) else 0)
            }
            else -> moveTo(cur - 1)
        }
        Key.Enter, Key.NumPadEnter -> {
            val r = rows[cur]
            when {
                // Only sessions open in the background, but the key is consumed for any row.
                e.isAltPressed -> { if (r is LSession) { state.openInBackground(r.s); state.log = "abierta en segundo plano · ${r.s.title.take(40)}" }; true }
                // ⌘+Enter no se consume aquí.
                e.isMetaPressed -> false
                else -> { selectRow(state, r); state.keepOpen(); run(state, Action.FocusContent); true }
            }
        }
        Key.DirectionLeft, Key.DirectionRight -> {
            // A row with no group passes the key on.
            val g = groupOf(rows[cur]) ?: return false
            val fold = e.key == Key.DirectionLeft
            // Preferences change only when the fold state actually changes.
            if (fold != g.collapsed) state.updatePrefs { p -> p.collapse(g.group.key, fold) }
            true
        }
        else -> false
    }
}

/**
 * Busca instantánea al escribir fuera de un campo: cualquier carácter imprimible
 * sin ⌘/Ctrl/⌥ arranca la búsqueda, conserva ese carácter y enfoca el campo de búsqueda.
 */

private fun typeToSearch_5frJDVM(state: AppState, e: KeyEvent, search: FocusRequester): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
    if (e.isMetaPressed || e.isCtrlPressed || e.isAltPressed) return false
    val cp = e.utf16CodePoint
    // 0xFFFF marks a key with no character. Space and control codes do not start a search.
    if (e.key == Key.Tab || cp <= 32 || cp == 127 || cp == 0xFFFF || Character.isISOControl(cp)) return false
    state.listQuery += String(Character.toChars(cp))
    // The character stays in the query even if focusing the field fails.
    runCatching { search.requestFocus() }
    return true
}

/** Scrollbar fino: se atenúa en reposo y se acentúa al pasar el ratón. */
@Composable
fun scrollbarStyle(): ScrollbarStyle = ScrollbarStyle(
    minimalHeight = 24.dp,
    thickness = 6.dp,
    shape = R.full,
    hoverDurationMillis = 120,
    unhoverColor = C.text.copy(alpha = 0.18f),
    hoverColor = C.text.copy(alpha = 0.40f),
)
