package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import app.dorberex.protocol.ResLevel
import app.dorberex.protocol.Resources
import kotlin.Pair

@Composable
private fun Meter(
    label: String, pct: Double, level: ResLevel, detail: String, modifier: Modifier,
    series: List<Pair<Long, Double>>?, end: Long, window: Long,
    threshold: Double?, extra: String? = null,
) {
    val color = levelColor(level)
    val border = when (level) {
        ResLevel.Critical -> C.coralBorder
        ResLevel.Warn -> C.amberBorder
        ResLevel.Ok -> C.border
    }
    // Merges the card into one accessibility node, so a screen reader reads the label, percentage
    // and detail as one phrase rather than each text on its own.
    Column(
        modifier
            .clip(R.md)
            .background(C.surface)
            .border(1.dp, border, R.md)
            .padding(14.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$label ${Resources.pct(pct)}, $detail" },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label.uppercase(), style = T.section)
            Spacer(Modifier.weight(1f))
            // Only Warn and Critical show a badge; Ok leaves the header with just the label.
            when (level) {
                ResLevel.Critical -> Text("crítico", style = T.meta.copy(color = C.coral))
                ResLevel.Warn -> Text("alto", style = T.meta.copy(color = C.amber))
                else -> {}
            }
        }
        Text(Resources.pct(pct), style = T.largeTitle.copy(color = color))
        // At the Ok level the bar and sparkline use neutral text colours, so only Warn and
        // Critical stand out.
        Bar(pct, color = if (level == ResLevel.Ok) C.text3 else color)
        Text(detail, style = T.meta, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (extra != null) Text(extra, style = T.caption)
        // Takes the leftover height so the sparkline sits at the bottom; this only has an effect
        // when the caller's modifier gives the card a fixed or stretched height.
        Spacer(Modifier.weight(1f))
        // With no series the sparkline is left out entirely, and the threshold is not used.
        if (series != null) {
            Sparkline(
                series, end = end, windowMs = window, threshold = threshold,
                color = if (level == ResLevel.Ok) C.text2 else color,
                modifier = Modifier.fillMaxWidth().height(44.dp),
            )
        }
    }
}
