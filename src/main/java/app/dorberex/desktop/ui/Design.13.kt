package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// ── Empty state ───────────────────────────────────────────

/** Empty state — headline, optional detail, optional mono value and action */
@Composable
fun Empty(
    title: String,
    body: String? = null,
    mono: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = T.headline)
        body?.let { Text(it, style = T.callout) }
        mono?.let { Text(it, style = T.meta) }
        action?.let { Box(Modifier.padding(top = 4.dp)) { it() } }
    }
}

// ── Blink ─────────────────────────────────────────────────

/** Blink visibility: toggles ten times every 530 ms, then stays on; stays on when motion is reduced. */
@Composable
fun rememberBlink(key: Any? = Unit): Boolean {
    // Keyed like the effect below, so a new key resets to visible and restarts the blink cycle.
    val on = remember(key) { mutableStateOf(true) }
    LaunchedEffect(key) {
        // Read once when the effect starts; a later change takes effect only after the key
        // changes.
        if (A11y.reduceMotion) return@LaunchedEffect
        // 10 × 530 ms ≈ 5.3 s of blinking.
        repeat(10) {
            delay(530)
            on.value = !on.value
        }
        // Ensures the value ends visible after blinking.
        on.value = true
    }
    return on.value
}
