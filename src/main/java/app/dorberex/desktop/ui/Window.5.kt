package app.dorberex.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared toast frame. When the tone has an accent bar, it is drawn behind the
 * content. Long messages wrap onto a second line.
 */
@Composable
private fun ToastFrame(
    tone: ToastTone,
    text: String,
    modifier: Modifier,
    lead: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Remembered so recomposition keeps the progress instead of restarting it at 0.
    val enter = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance plays once per entry into composition, not when text or tone
    // change.
    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
    }
    Row(
        modifier = modifier
            .graphicsLayer {
                // Reading the value inside the layer block updates only the layer each frame. p
                // runs 0 to 1 over 220 ms; at p = 0.5, scale is 0.98 and the toast sits 3 px low.
                val p = enter.value
                alpha = p
                scaleX = 0.96f + 0.04f * p
                scaleY = 0.96f + 0.04f * p
                translationY = (1f - p) * 6f
            }
            .widthIn(min = 380.dp, max = 640.dp)
            .shadow(
                20.dp,
                R.md,
                ambientColor = Color.Black.copy(alpha = 0.6f),
                spotColor = Color.Black.copy(alpha = 0.6f),
            )
            .clip(R.md)
            .background(tone.bg)
            .border(1.5.dp, tone.border, R.md)
            .then(
                if (tone.bar != null) {
                    // Placed after clip and before padding, so the bar spans the full height,
                    // follows the rounded corners, and its 5 dp width stays inside the 18 dp start
                    // padding.
                    Modifier.drawBehind {
                        drawRect(
                            color = tone.bar,
                            topLeft = Offset.Zero,
                            size = androidx.compose.ui.geometry.Size(5.dp.toPx(), size.height),
                        )
                    }
                } else {
                    Modifier
                }
            )
            .padding(start = 18.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 20 dp slot keeps the text aligned whatever the lead content's size.
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) { lead() }
        Spacer(Modifier.width(12.dp))
        // Capped to two lines; the rest is ellipsized.
        Text(
            text = text,
            style = T.body.copy(
                color = tone.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            modifier = Modifier.weight(1f, fill = false),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.width(12.dp))
        // The text's weight without fill lets it shrink, so actions stay visible on long messages.
        actions()
    }
}
