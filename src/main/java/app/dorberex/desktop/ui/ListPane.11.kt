package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextMeasurer
import app.dorberex.desktop.AppState
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LItem
import app.dorberex.desktop.Session
import app.dorberex.desktop.Shell
import app.dorberex.desktop.canKillShell
import app.dorberex.desktop.shellTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ShellRow(state: AppState, sh: Shell, suffix: String?, runs: Session?, now: Long) {
    // Active and shown entries are compared against this "sh:agent:name" key.
    val key = "sh:${sh.agentId}:${sh.name}"
    // A row is drawn as open only while no preview is showing.
    val open = state.active?.key == key && state.preview == null
    RowShell(open = open, selected = state.shown?.key == key,
        // Selecting targets the shell's live session when one runs; otherwise the shell itself.
        onSelect = { if (runs != null) state.select(runs) else state.selectShell(sh) },
        onOpen = { if (runs != null) state.openSession(runs) else state.openShell(sh) },
        a11y = "Shell en ${shellTitle(sh.cwd, sh.name)}",
        menu = {
            listOfNotNull(
                ContextMenuItem("Abrir") { state.openShell(sh) },
                ContextMenuItem("Archivos de la carpeta") { state.openFiles(sh.agentId, sh.cwd) },
                ContextMenuItem("Copiar ruta") { copy(sh.cwd ?: "~") },
                ContextMenuItem("Copiar comando") { copy("tmux attach -t ${sh.name}") },
                if (canKillShell(sh, state.orgView?.sub, state.orgView?.role)) ContextMenuItem("Finalizar shell…") { state.killShellFor = sh } else null,
            )
        }) { shellRowContent(sh, now, runs, suffix) }
}

// Moves the keyboard selection to row j (clamped) and, when that row isn't fully visible,
// scrolls it into view with a 3-row lead; the scroll is instant when reduced motion is on.
private fun moveToRow(
    rows: List<LItem>,
    state: AppState,
    onMove: () -> Unit,
    items: List<LItem>,
    listState: LazyListState,
    scope: CoroutineScope,
    j: Int,
): Boolean {
    // With an empty rows list the clamp range is 0..0, getOrNull finds nothing, and the move
    // returns true without changing the selection.
    val r = rows.getOrNull(j.coerceIn(0, (rows.size - 1).coerceAtLeast(0))) ?: return true
    state.listSel = r.key; onMove()
    val idx = items.indexOf(r)
    // A row counts as visible only when it lies wholly inside the viewport, so a partly clipped
    // row still scrolls. If r is missing from items, idx is -1, nothing matches, and the list
    // scrolls to the top.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == idx && it.offset >= 0 && it.offset + it.size <= listState.layoutInfo.viewportEndOffset })
        // For example, idx 10 scrolls to item 7, leaving three rows above the selection.
        scope.launch { val to = (idx - 3).coerceAtLeast(0); if (A11y.reduceMotion) listState.scrollToItem(to) else listState.animateScrollToItem(to) }
    return true
}

// The group a row sits under: the nearest header above it.
private fun groupOfRow(items: List<LItem>, r: LItem): LGroup? =
    items.subList(0, items.indexOf(r).coerceAtLeast(0)).lastOrNull { it is LGroup } as? LGroup

// Width of t measured as a single unwrapped line in the meta style.
private fun metaTextWidth(measurer: TextMeasurer, t: String): Int =
    measurer.measure(t, T.meta, softWrap = false, maxLines = 1).size.width
