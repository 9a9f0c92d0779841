package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C
import kotlin.Pair

// A row of labelled tabs in which one option is selected and some options may be disabled.
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    disabled: Set<String> = emptySet(),
) {
    // The 2dp padding on this 24dp row leaves exactly 20dp, the height of each tab.
    Row(
        Modifier.height(24.dp).clip(R.sm).background(C.panel).border(1.dp, C.border, R.sm).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Keys go to onSelect and labels are shown. Duplicate keys highlight together, and a
        // selected value matching no key leaves every tab unhighlighted.
        options.forEach { (k, label) ->
            val on = k == selected
            val off = k in disabled
            // Clicks are ignored on the selected tab, so onSelect only fires on a change, and on
            // disabled ones. The pointer cursor is dropped only for disabled tabs, so the selected
            // tab keeps it.
            Row(
                Modifier.height(20.dp).clip(R.xs)
                    .then(if (on) Modifier.background(C.raised).border(1.dp, C.border2, R.xs) else Modifier)
                    .then(if (off) Modifier.alpha(0.45f) else Modifier)
                    .click(
                        onClick = { onSelect(k) },
                        enabled = !off && !on,
                        role = Role.Tab,
                        shape = R.xs,
                        pointer = !off,
                    )
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (off) {
                    Ico(Icons.lock, C.muted, 10.dp)
                    Spacer(Modifier.width(4.dp))
                }
                // If a tab is both selected and disabled, the selected colour wins.
                Text(label, style = T.buttonSm.copy(
                    color = if (on) C.text else if (off) C.muted else C.text2,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                ))
            }
        }
    }
}
