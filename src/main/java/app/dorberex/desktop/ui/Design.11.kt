package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

/** Small pill showing a count, colored by [tone]. */
@Composable
fun CountBadge(n: Int, tone: Tone = Tone.Coral, modifier: Modifier = Modifier) {
  val (bg, fg) = when (tone) {
    Tone.Coral -> C.coral to C.onAccent
    Tone.Amber -> C.amber to C.onAccent
    Tone.Neutral -> C.raised to C.text2
  }
  // Fixed 16dp height with a 16dp minimum width keeps a one-digit count round; longer numbers
  // widen it into a pill.
  Box(
    modifier.height(16.dp).widthIn(min = 16.dp).clip(R.full).background(bg)
      .padding(horizontal = 5.dp),
    contentAlignment = Alignment.Center,
  ) { Text(n.toString(), style = T.meta.copy(color = fg, fontWeight = FontWeight(600))) }
}

/** Single-line section heading, uppercased unless [upper] is false, with an optional count. */
@Composable
fun SectionTitle(
  text: String,
  count: Int? = null,
  color: Color = C.muted,
  modifier: Modifier = Modifier,
  upper: Boolean = true,
) {
  val shown = if (upper) text.uppercase() else text
  // A null count adds no suffix, but zero still shows, so "Inbox" with 3 becomes "INBOX · 3" and
  // with 0 becomes "INBOX · 0".
  val label = shown + (count?.let { " \u00B7 $it" } ?: "")
  // Marked as a heading so accessibility services can jump between sections.
  Text(label, modifier.semantics { heading() }, maxLines = 1, style = T.section.copy(color = color))
}
