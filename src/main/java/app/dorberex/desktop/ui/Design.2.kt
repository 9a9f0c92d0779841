package app.dorberex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C
import app.dorberex.desktop.Status

// ---- Ico ----------------------------------------------------------------

@Composable
fun Ico(
    v: ImageVector,
    color: Color,
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // The tint replaces every drawn color of the vector with color, so the icon's own colors never
    // show. A null description gives the image no content description for accessibility services.
    Image(
        imageVector = v,
        contentDescription = description,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(color),
    )
}

// ---- Status glyphs ------------------------------------------------------

@Composable
fun StatusGlyph(
    status: Status,
    modifier: Modifier = Modifier,
    size: Dp = 10.dp,
    muted: Boolean = false,
    pulse: Float = 1f,
) {
    // Drawing happens in statusGlyphDraw on this canvas's DrawScope; muted and pulse are passed
    // through unchanged.
    Canvas(modifier.size(size)) { statusGlyphDraw(status, muted, pulse, this) }
}

@Composable
fun OfflineGlyph(modifier: Modifier = Modifier, size: Dp = 12.dp, color: Color = C.Coral) {
    Canvas(modifier.size(size)) { offlineGlyphDraw(color, this) }
}

@Composable
fun PendingGlyph(modifier: Modifier = Modifier, size: Dp = 12.dp) {
    Canvas(modifier.size(size)) { pendingGlyphDraw(this) }
}
