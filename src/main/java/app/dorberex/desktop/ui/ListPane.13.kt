package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C

// Content of the list menu: grouping, visibility and seen-state actions.
// Every entry closes the menu after running its action.
@Composable
internal fun ColumnScope.ListMenuContent(state: AppState, openState: MutableState<Boolean>) {
  // p is read at composition only for labels and check marks; actions go through updatePrefs,
  // which copies from the prefs it passes in.
  val p = state.prefs
  MenuItem(
    "Agrupar por proyecto", p.groupBy == "project",
    onClick = remember(state) { {
      state.updatePrefs { it.copy(groupBy = "project") }; openState.value = false
    } },
  )
  MenuItem(
    "Agrupar por servidor", p.groupBy == "server",
    onClick = remember(state) { {
      state.updatePrefs { it.copy(groupBy = "server") }; openState.value = false
    } },
  )
  HorizontalDivider(color = C.border)
  // The cached lambda reads dormantOpen only when clicked, so it always flips the current value;
  // only the label depends on this composition.
  MenuItem(
    if (state.dormantOpen) "Ocultar sin actividad reciente" else "Mostrar sin actividad reciente",
    onClick = remember(state) { { state.dormantOpen = !state.dormantOpen; openState.value = false } },
  )
  MenuItem(
    "Marcar todas como vistas",
    onClick = remember(state) { { state.markAllSeen(); openState.value = false } },
  )
  MenuItem(
    if (p.listHidden) "Mostrar lista" else "Ocultar lista", shortcut = "⌃⌘L",
    onClick = remember(state) { { run(state, Action.ToggleList); openState.value = false } },
  )
}
