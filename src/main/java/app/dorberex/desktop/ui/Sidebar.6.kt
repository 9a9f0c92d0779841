package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

// Content of a single sidebar row: the place marker bar, the clickable area,
// and the leading icon, label and badge or count.
@Composable private fun SideRowContent(
    height: Dp, place: Boolean, onClick: () -> Unit, onDouble: () -> Unit,
    label: String, selected: Boolean, muted: Boolean, on: Boolean,
    badge: @Composable (() -> Unit)?, count: Int?, lead: @Composable (() -> Unit)?, icon: ImageVector?,
) {
    Box(Modifier.fillMaxWidth().height(height)) {
        // Drawn before the Row, this 2dp bar at 2dp from the start lies in the 6dp margin outside
        // the click area.
        if (place) Box(
            Modifier.padding(start = 2.dp, top = 7.dp, bottom = 7.dp).width(2.dp).fillMaxHeight()
                .background(C.green, R.full),
        )
        // The click modifier sits between the two paddings, so the click area is inset 6dp from
        // both row edges, and the 8dp/6dp content padding applies inside it.
        Row(
            Modifier.fillMaxWidth().height(height).padding(horizontal = 6.dp)
                .click(onClick, onDouble, label = label, selected = selected)
                .padding(start = 8.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 16dp slot keeps labels aligned with or without an icon; lead takes precedence
            // over icon.
            Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) {
                if (lead != null) lead()
                else if (icon != null) Ico(icon, tint = if (on) C.text else C.muted, size = 16.dp)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the label fill the leftover width and ellipsize, so the trailing
            // badge or count is never pushed out.
            Text(label, style = T.body.copy(
                color = if (muted) C.muted else if (on) C.text else C.text2,
                fontWeight = if (place) FontWeight.SemiBold else if (selected) FontWeight.Medium else FontWeight.Normal),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // badge takes precedence over count; a count of 0 still shows.
            if (badge != null) badge()
            else if (count != null) Text("$count", style = T.meta, textAlign = TextAlign.End,
                maxLines = 1, modifier = Modifier.widthIn(min = 20.dp))
        }
    }
}
