package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

/**
 * Width-adaptive filter row. The available width decides how many chips fit on one row;
 * when not all fit, the highest-ranked dimensions are shown and the rest go to the
 * overflow menu.
 */
@Composable
private fun BoxWithConstraintsScope.filtersContent(dims: List<Dim>) {
    // At 330dp or wider every dimension gets a chip. For example, five dims at 280dp show the two
    // highest-priority ones and send three to overflow.
    val n = when {
        maxWidth >= 330.dp -> dims.size
        maxWidth >= 250.dp -> 2
        else -> 1
    }
    val shown = if (n >= dims.size) dims else dims.sortedByDescending(::priority).take(n)
    // Rest keeps the original order and is empty when all dims fit.
    val rest = dims - shown.toSet()
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Chips keep the order of dims; priority only picks which ones are shown.
        for (d in dims.filter { it in shown }) FilterChip(d.label, d.values, d.options, d.selected, d.toggle, d.clear, d.icon)
        if (rest.isNotEmpty()) MoreFilters(rest)
    }
}

// Overflow menu body: one titled section per dimension, with a toggle item per option.
@Composable
private fun ColumnScope.moreFiltersContent(rest: List<Dim>) {
    rest.forEachIndexed { i, d ->
        if (i > 0) HorizontalDivider(color = C.border)
        Box(Modifier.padding(start = 12.dp, top = 6.dp, bottom = 2.dp)) { SectionTitle(d.label) }
        for ((k, v) in d.options) {
            // Keyed on d and k, so the lambda is reused across recompositions.
            val toggleKey = remember(d, k) { { d.toggle(k) } }
            MenuItem(v, k in d.selected, trailing = d.icon?.let { ic -> @Composable { ic(k) } }, toggle = toggleKey)
        }
    }
}
