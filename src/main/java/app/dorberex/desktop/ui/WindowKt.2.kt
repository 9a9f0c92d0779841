package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Whether FakeLights draws its three small coloured dots; off by default.
private val LocalFakeLights: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

@Composable
fun FakeLights() {
    // Returns before emitting anything, so the row takes no space unless the private
    // LocalFakeLights is provided as true.
    if (!LocalFakeLights.current) return
    Row(
        modifier = Modifier.padding(start = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The total width is 13dp padding + 3 × 12dp dots + 2 × 8dp gaps = 65dp, so changing the
        // count or sizes shifts neighbouring content.
        listOf(Color(0xFFFF5F57), Color(0xFFFEBC2E), Color(0xFF28C840)).forEach { c ->
            Box(Modifier.size(12.dp).clip(CircleShape).background(c))
        }
    }
}
