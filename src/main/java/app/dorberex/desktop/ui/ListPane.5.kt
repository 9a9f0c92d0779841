package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Chip that summarises the filters that did not fit and opens them in a dark menu.
@Composable
private fun MoreFilters(rest: List<Dim>) {
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Chip("+${rest.size} filtros", false, { open.value = true })
        DarkMenu(open.value, { open.value = false }) {
            // Only the first Tags entry in rest gets rows here; every other entry is counted in
            // the chip text but never listed.
            val tags = rest.filterIsInstance<Dim.Tags>().firstOrNull()
            if (tags != null) {
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(tags.label.uppercase(), color = Fg1, fontSize = 11.sp, fontFamily = Mono,
                        letterSpacing = 0.6.sp, modifier = Modifier.padding(start = 8.dp, top = 6.dp, bottom = 4.dp))
                    tags.options.forEach { (value, l) ->
                        val on = value in tags.selected
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { tags.onToggle(value) }
                                .padding(horizontal = 8.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // getValue throws when a label has no entry in TagColors, so every tag
                            // label must be a key there.
                            Box(Modifier.size(7.dp).clip(CircleShape).background(TagColors.getValue(l)))
                            Text(l, color = Fg1, fontSize = 13.sp, fontFamily = UiFont, modifier = Modifier.weight(1f))
                            if (on) Text("✓", color = Accent, fontSize = 12.sp, fontFamily = Mono)
                        }
                    }
                    // Limpiar appears only while at least one tag is selected.
                    if (tags.selected.isNotEmpty()) Text(
                        "Limpiar",
                        color = Fg2,
                        fontSize = 12.sp,
                        fontFamily = UiFont,
                        modifier = Modifier.clickable(onClick = tags.onClear).padding(horizontal = 8.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}

// Adds the value when it is missing, removes it when it is present.
private fun Set<String>.toggle(v: String) = if (v in this) this - v else this + v

// Filter chip that shows the label, the single selected value or the first value plus a count,
// and opens a menu to toggle the options.
@Composable
private fun FilterChip(
    label: String,
    values: List<String>,
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    icon: (@Composable (String) -> Unit)? = null,
) {
    // Remembered so the open flag survives recomposition of the chip.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // With values ["a", "b", "c"] the chip reads "a +2"; with none it shows the label.
        val text = when (values.size) {
            0 -> label
            1 -> values[0]
            else -> "${values[0]} +${values.size - 1}"
        }
        // The chip text and active state follow values, while the check marks below follow
        // selected; the two are passed separately.
        Chip(text, values.isNotEmpty(), { open.value = true }, onClear)
        DarkMenu(open.value, { open.value = false }) {
            // Toggling a row never closes the menu; only dismissal or Limpiar does.
            options.forEach { (value, l) ->
                val on = value in selected
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onToggle(value) }
                        .padding(horizontal = 8.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With no icon the row starts directly with the label.
                    icon?.invoke(value)
                    Text(l, color = Fg1, fontSize = 13.sp, fontFamily = UiFont, modifier = Modifier.weight(1f))
                    if (on) Text("✓", color = Accent, fontSize = 12.sp, fontFamily = Mono)
                }
            }
            if (selected.isNotEmpty()) Text(
                "Limpiar",
                color = Fg2,
                fontSize = 12.sp,
                fontFamily = UiFont,
                modifier = Modifier.clickable {
                    onClear()
                    // Clearing here also closes the menu, while the Limpiar in MoreFilters leaves
                    // its menu open.
                    open.value = false
                }.padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}
