package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.ResLevel
import app.dorberex.protocol.Resources
import app.dorberex.protocol.ServerStats
import androidx.compose.ui.text.font.FontWeight

// Small status chip with the server's resource summary, tinted by its level.
@Composable
fun ResChip(s: ServerState) {
    // hidden when stats are missing or the server is neither online nor reconnecting
    if (s.statsMissing || !(s.online || s.reconnecting)) return
    // The flags above can pass while stats is still null, so that case also renders nothing.
    val stats = s.stats ?: return
    // A null result from Resources.chip hides the chip; otherwise it supplies both the label and
    // the level that picks the tint.
    val (text, level) = Resources.chip(stats) ?: return
    // One colour drives all three layers: fill at 14% alpha, border at 45%, text at full strength.
    val c = levelColor(level)
    Box(
        modifier = Modifier
            .height(16.dp)
            .clip(R.full)
            .background(c.copy(alpha = 0.14f))
            .border(1.dp, c.copy(alpha = 0.45f), R.full)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, maxLines = 1, style = T.meta.copy(color = c, fontWeight = FontWeight(500))) }
}
