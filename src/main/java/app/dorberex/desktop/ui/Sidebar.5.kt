package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.UiPrefs
import kotlin.Triple

/**
 * The left sidebar, shown as a full list or as a collapsed [rail].
 */
@Composable
fun Sidebar(
    state: AppState,
    rail: Boolean,
    modifier: Modifier,
) {
    Column(modifier) {
        SidebarTitleRow(rail, state)
        // The weight gives the panel all the height left under the title row, so the title row
        // keeps its fixed height.
        Box(Modifier.weight(1f).fillMaxSize()) { SidebarPanel(state, rail) }
    }
}

/**
 * The sidebar's title row: the traffic lights at the start and, unless
 * [rail], a button at the end that hides the sidebar (⌃⌘S).
 */
@Composable
private fun SidebarTitleRow(rail: Boolean, state: AppState) {
    Row(
        Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FakeLights()
        // This spacer takes the free width, which pushes the hide button to the end of the row.
        Spacer(Modifier.weight(1f))
        if (!rail) {
            IconBtn(
                Icons.panelLeft,
                "Ocultar barra lateral",
                {
                    // The hidden state is stored in the prefs; copy keeps every other pref as it
                    // was.
                    state.updatePrefs { it.copy(sidebarHidden = true) }
                },
                "\u2303\u2318S",
            )
        }
        // This gap sits outside the if, so the row keeps its 8dp end margin in rail mode too.
        Spacer(Modifier.width(8.dp))
    }
}

/** A count badge in the default tone. */
@Composable
private fun plainBadge(count: Int) {
    CountBadge(count)
}

/** Selects the option [v] by storing its key in the prefs. */
private fun withSelected(s: UiPrefs, v: Triple<String, *, *>): UiPrefs = s.copy(section = v.first)

/** A count badge in the amber tone. */
@Composable
private fun amberBadge(count: Int) {
    CountBadge(count, Tone.Amber)
}

/** The org picker's open flag. */
private fun orgPickerIsOpen(open: MutableState<Boolean>) = open.value

private fun setOrgPickerOpen(
    open: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing a MutableState makes every composable that reads it recompose, so the picker opens
    // or closes on the next frame.
    open.value = value
}

/**
 * One icon button in the rail, wrapped in a [Tip] that shows [tip] and [sc].
 * [dot], when set, is handed to the button body.
 */
@Composable
private fun railBtn(
    tip: String,
    sc: String,
    selected: Boolean,
    dot: Color? = null,
    onClick: () -> Unit,
    body: @Composable () -> Unit,
) = Tip(tip, sc) { railBtnBody(onClick, tip, selected, body, dot) }

/** A server's display label: its saved name, else the raw address. */
private fun serverLabel(
    state: AppState,
    addr: String,
): String = state.serverOf(addr)?.saved?.name ?: addr
