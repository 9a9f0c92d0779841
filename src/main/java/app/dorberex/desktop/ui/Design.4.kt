package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

// Keyboard-shortcut label: plain characters are rendered as text runs, known key characters as glyphs.
@Composable
fun Kbd(keys: String, tone: KbdTone = KbdTone.Neutral, modifier: Modifier = Modifier) {
    val (bg, fg, edge) = when (tone) {
        KbdTone.Neutral -> Triple(C.raised, C.text2, C.border2)
        // A null edge skips the border modifier entirely.
        KbdTone.OnAccent -> Triple(C.onAccent.copy(alpha = 0.14f), C.onAccent.copy(alpha = 0.8f), null)
        KbdTone.Muted -> Triple(Color.Transparent, C.muted, C.border)
    }
    Row(
        modifier = modifier.clip(R.xs).background(bg)
            .then(if (edge != null) Modifier.border(1.dp, edge, R.xs) else Modifier)
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .heightIn(min = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Consecutive plain characters collect here so that each run becomes one Text, not one
        // Text per character.
        val run = StringBuilder()
        @Composable
        fun flush() {
            if (run.isNotEmpty()) {
                Text(run.toString(), fontSize = R.sizeXxs, lineHeight = R.sizeXxs, fontWeight = FontWeight.Bold, color = fg)
                run.clear()
            }
        }
        // The escape symbol is spelled out as "esc".
        for (c in keys.replace("⎋", "esc")) {
            if (c in KEY_CHARS) {
                // Pending text is drawn first so that text and glyphs keep their order in the row.
                flush()
                KeyGlyph(c, fg)
            } else {
                run.append(c)
            }
        }
        // Draws any text after the last glyph. With empty keys, the row stays empty apart from
        // padding.
        flush()
    }
}

private val KEY_CHARS = emptySet<Char>()
