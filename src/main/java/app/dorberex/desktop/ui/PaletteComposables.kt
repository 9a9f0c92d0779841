/*
 * Builds the content of a keyboard-shortcuts sheet, plus two small icon lambdas. The sheet reads
 * its size limits from an enclosing BoxWithConstraints. It takes every Action that has keys and
 * groups them by menu. It spreads the groups over two or three columns by estimated height and
 * shows them in a scrollable row between a fixed header and a fixed footer. A fade appears at the
 * bottom of the row while more content lies below.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.Action
import app.dorberex.desktop.C

object PaletteComposables {
/**
 * Emits nothing, so callers that expect an icon slot get an empty one.
 */
internal val paletteIconLambda: @Composable () -> Unit = {}

/**
 * Emits an empty 16dp-wide Box followed by the folder icon, both into the caller's layout.
 */
internal val sectionIconLambda: @Composable () -> Unit = {
    val modifier = Modifier.width(16.dp)
    Box(modifier)
    Ico(Icons.folder, C.muted, 16.dp)
}

/**
 * Needs BoxWithConstraintsScope for maxWidth and maxHeight, so it only works inside a
 * BoxWithConstraints. The sheet is 960dp wide when maxWidth is at least 1100dp and 680dp
 * otherwise. Its height is capped at 86% of maxHeight, so 800dp gives at most 688dp.
 */
internal val shortcutsSheetContent: @Composable BoxWithConstraintsScope.() -> Unit = {
    val corners1 = 1100.dp
    val wide = maxWidth >= corners1
    val corners2 = if ((maxWidth >= corners1)) 960.dp else 680.dp
    val modifier = Modifier.width(corners2)
    val modifier2 = modifier.heightIn(max = maxHeight * 0.86f)
    val corners3 = 32.dp
    val corners4 = R.lg
    val modifier3 = modifier2.shadow(corners3, corners4)
    val corners5 = R.lg
    val modifier4 = modifier3.clip(corners5)
    val modifier5 = modifier4.background(C.panel)
    val width = 1.dp
    val border2 = C.border2
    val corners6 = R.lg
    val modifier6 = modifier5.border(width, border2, corners6)
    val modifier7 = modifier6.edgeTop()
    val interactionSource = remember { MutableInteractionSource() }
    // Consumes clicks on the sheet itself without visual feedback.
    val clickable1 = modifier7.clickable(interactionSource, null, onClick = {})
    val padding = clickable1.padding(24.dp)
    val arrangement = Arrangement
    val start = arrangement.spacedBy(10.dp)
    val horizontal = Alignment.Start
    Column(padding, start, horizontal) {
        val title = "Atajos de teclado"
        val style = T.title
        Text(title, style = style)
        val combined = T.body.copy(color = C.text2)
        val secondary = combined
        KeyText("{⌘↩} siempre es Permitir, y solo donde ves el pedido: Ahora, la franja y {⌘K}.", secondary)
        val allActions = Action.entries
        // Dropping actions without keys keeps the later a.keys!! from throwing. groupBy keeps
        // menus in the order they first appear in Action.entries.
        val sections = allActions.filter({ it.keys != null }).groupBy({ it.menu })
        val sectionEntries = sections.entries.toList()
        // The wide layout from the 1100dp test gets three columns; every other width gets two.
        val n = if (wide) 3 else 2
        val cols = mutableListOf<MutableList<Map.Entry<String, List<Action>>>>()
        var i = 0
        while (i < n) {
            cols.add(mutableListOf())
            i++
        }
        // Largest sections first, each into the currently least-loaded column.
        val load = IntArray(n)
        // Greedy balancing: each section adds its action count plus 2 to its column's load. For
        // example, sizes 5, 3, 3, 2 over two columns go 5 to column 0 (load 7), 3 to column 1
        // (load 5), 3 to column 1 (load 10) and 2 to column 0 (load 9). On ties minBy picks the
        // lowest index.
        val order = sectionEntries.sortedByDescending({ it.value.size })
        for (next in order) {
            val col = load.indices.minBy({ load[it] })
            cols[col].add(next)
            load[col] += next.value.size + 2
        }
        val scroll = rememberScrollState()
        // The weight without fill lets this Box shrink to its content but never grow past the
        // space left over. That keeps the title and footer on screen while only the columns
        // scroll.
        val heightConstraint = Modifier.weight(1f, false)
        Box(heightConstraint) {
            val modifier = Modifier.verticalScroll(scroll)
            val spaced = Arrangement.spacedBy(28.dp)
            val top = Alignment.Top
            Row(modifier, spaced, top) {
                for (c in cols) {
                    val widthConstraint = Modifier.weight(1f)
                    val start = Arrangement.spacedBy(3.dp)
                    val horizontal = Alignment.Start
                    Column(widthConstraint, start, horizontal) {
                        // Restores the original menu order inside each column, which the
                        // size-based placement had broken.
                        for (entry in c.sortedBy({ sectionEntries.indexOf(it) })) {
                            val menu = entry.key
                            val acts = entry.value
                            val modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 2.dp)
                            Box(modifier) {
                                SectionTitle(menu)
                            }
                            for (a in acts) {
                                val modifier = Modifier.fillMaxWidth().height(22.dp)
                                val start = Arrangement.Start
                                val vertical = Alignment.CenterVertically
                                Row(modifier, start, vertical) {
                                    val title = a.title
                                    // The title takes all remaining width, so the key caps stay at
                                    // the right edge and a long title is cut with an ellipsis.
                                    val heightConstraint = Modifier.weight(1f)
                                    val style = T.callout.copy(color = C.text2)
                                    val overflow = TextOverflow.Ellipsis
                                    val maxLines = 1
                                    Text(title, modifier = heightConstraint, style = style, overflow = overflow, maxLines = maxLines)
                                    val keys = a.keys!!
                                    Kbd(keys)
                                }
                            }
                        }
                    }
                }
            }
            // Fade at the bottom while more content can be scrolled into view.
            if (scroll.canScrollForward) {
                // Aligned inside the Box, this strip overlays the bottom of the scrolling row
                // instead of taking layout space.
                val modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(24.dp)
                val startY = 0f
                // An infinite endY stretches the gradient over the strip's full height, from
                // transparent panel colour to opaque.
                val endY = Float.POSITIVE_INFINITY
                val buildWithFirst = listOf(C.panel.copy(alpha = 0f), C.panel)
                val vertical = Brush.verticalGradient(buildWithFirst, startY, endY)
                val brush = vertical
                Box(modifier.background(brush))
            }
        }
        // Sits outside the scrolling Box, so this line stays visible however far the sections are
        // scrolled.
        val text1 = "{1}–{9} eligen la opción de una pregunta · {⌃} y {⌥} sin {⌘} son de la terminal · {⇧⌘K} borra la terminal · {⌘K} es la paleta."
        KeyText(text1, T.caption)
    }
}
}
