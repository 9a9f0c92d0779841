package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.headerParts

// Group header row: measures each count label and keeps only the parts that fit the width.
@Composable
private fun BoxWithConstraintsScope.GroupHeaderRow(g: LGroup, state: AppState) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each icon-led part adds this 11dp glyph to its text, which begins with a space.
    val glyph = with(density) { 11.dp.roundToPx() }
    // Width of each part in priority order; null when the part is not shown at all
    val widths = listOf(
        if (g.needs > 0) glyph + measureWidth(measurer, " ${g.needs}") else null,
        measureWidth(measurer, g.count.toString()),
        if (g.working > 0) glyph + measureWidth(measurer, " ${g.working}") else null,
        if (g.shells > 0) glyph + measureWidth(measurer, " ${g.shells}") else null,
        if (g.older > 0 && !g.collapsed) {
            // The extra 8dp covers the link's 4dp horizontal padding on each side.
            measureWidth(measurer, "+${g.older} anteriores") + with(density) { 8.dp.roundToPx() }
        } else null,
    )
    // The 8dp gap matches the spacer's minimum width, so the kept parts still fit the row.
    val keep = headerParts(
        widths,
        measureWidth(measurer, " \u00b7 "),
        with(density) { 8.dp.roundToPx() },
        constraints.maxWidth,
    )
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val parts = ArrayList<@Composable () -> Unit>()
        if (0 in keep) parts.add { headerPart0(state, g) }
        if (1 in keep) parts.add { headerPart1(g) }
        if (2 in keep) parts.add { headerPart2(g) }
        if (3 in keep) parts.add { headerPart3(g) }
        // Separators go only between kept parts, so a dropped part never leaves two dots in a row.
        parts.forEachIndexed { i, p ->
            if (i > 0) Text(" \u00b7 ", maxLines = 1, style = T.meta)
            p()
        }
        Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
        // Index 4 is the older-items link. It sits after the spacer and takes no separator.
        if (4 in keep) {
            Text(
                "+${g.older} anteriores",
                Modifier.click(
                    remember(state, g) {
                        {
                            // A group with no entry starts from 0, so clicks give 20, 40, 60. The
                            // whole map is reassigned rather than changed in place.
                            state.olderShown = state.olderShown +
                                (g.group to ((state.olderShown[g.group] ?: 0) + 20))
                        }
                    },
                    shape = R.xs,
                ).padding(4.dp, 4.dp),
                maxLines = 1,
                style = T.meta,
            )
        }
    }
}
