package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import kotlin.jvm.internal.Ref

// ── small atoms ────────────────────────────────────────────────────────────

@Composable
fun OrgInitial(name: String, size: Dp = 12.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(R.xs)
            .background(C.raised)
            .border(1.dp, C.border2, R.xs),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph size is 55% of the box: the default 12dp gives 6.6sp. A blank name renders an
        // empty box.
        Text(
            name.take(1).uppercase(),
            style = T.meta.copy(
                color = C.text2,
                fontSize = (size.value * 0.55f).sp,
                fontWeight = FontWeight(600),
            ),
        )
    }
}

/** Inserts a 4dp spacer before [next] unless it is the first token, the
 *  previous token ended with an en dash, or [next] starts with punctuation
 *  or an en dash. Then remembers the last character of [next] ('{' counts
 *  as a space). */
@Composable
private fun keyTextGap(
    first: Ref.BooleanRef,
    prev: Ref.CharRef,
    next: String,
) {
    val needsGap = !first.element && prev.element != '–' && !run {
        val head = next.firstOrNull()
        // An empty [next] has no head, so it does not suppress the gap.
        head != null && head in ".,:;)–"
    }
    if (needsGap) Spacer(Modifier.width(4.dp))
    // Cleared only after the gap check, so the first token never gets a leading spacer.
    first.element = false
    // '{' is stored as a space so the token after it still gets a gap; an empty [next] also resets
    // to a space.
    prev.element = if (next == "{") ' ' else next.lastOrNull() ?: ' '
}

// ── Main window composition ────────────────────────────────────────────────

// Dispatches an action chosen in the main window.
private fun mainV2Run(state: AppState, action: Action) = run(state, action)

// Toast shown in the main window, inset horizontally.
@Composable private fun mainV2Toast(state: AppState) = Toast(state, Modifier.padding(horizontal = 16.dp))
