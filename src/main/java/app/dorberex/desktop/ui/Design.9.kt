package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

/** Toggle chip: when on, selected background, stronger border and a check
 *  icon; when off, a plain border and muted text. */
@Composable
fun ToggleChip(text: String, on: Boolean, onClick: () -> Unit) {
    // Clip comes before the background so the selected fill takes the same shape as the border.
    // Padding comes last so it sits inside the clickable area.
    Row(
        Modifier
            .height(24.dp)
            .clip(R.sm)
            .then(if (on) Modifier.background(C.selected).border(1.dp, C.text2, R.sm) else Modifier.border(1.dp, C.border2, R.sm))
            .click(onClick, role = Role.Checkbox, label = text, checked = on)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon appears only when on, so the chip widens by 11dp plus 5dp spacing when toggled.
        if (on) Ico(Icons.check, color = C.text, size = 11.dp)
        // Kept to one line to fit the fixed 24dp height.
        Text(text, maxLines = 1, style = T.buttonSm.copy(color = if (on) C.text else C.muted, fontWeight = FontWeight(500)))
    }
}
