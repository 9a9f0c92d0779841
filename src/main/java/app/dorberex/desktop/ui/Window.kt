package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

// Shared visual parts for the desktop windows: the Win32 model
// ([Win32View], [Win32Cmd], [RenderCtx], [Glyph], [IconClose]) and the
// shared content composables.

/** The four top-level views. Drop is the temporary native drop-upload window;
 * the rest render inside the settings window. */
enum class Win32View { Settings, LocalDevices, VncTcp, Drop }

/** Commands flowing from the Win32 layer back into the Compose tree. */
sealed interface Win32Cmd {
    /** A control in the settings window was activated (clicked / toggled). */
    data class Activate(val id: Int) : Win32Cmd
    /** A content row was toggled, by its global index in `all`. */
    data class Toggle(val index: Int) : Win32Cmd
    /** Click at a point in the window. */
    data class Click(val x: Int, val y: Int) : Win32Cmd
    /** A content selection (a row index) was highlighted with the arrow keys. */
    data class SetSel(val sel: Int) : Win32Cmd
    /** A list scrollbar thumb drag-release — last known (x, thumb-top-y). */
    data class Drag(val x: Int, val y: Int) : Win32Cmd
    /** ESC pressed — ask the state to cancel/close. */
    data object Escape : Win32Cmd
    /** Spin a device-picker dropdown (−1 = prev, +1 = next). */
    data class DeviceWheel(val dir: Int) : Win32Cmd

    // Drop window: picker interactions only.
    data object DropEscape : Win32Cmd
    data class DropClick(val x: Int, val y: Int) : Win32Cmd
    data object DropDoubleClick : Win32Cmd
    data class DropDrag(val y: Int) : Win32Cmd
    data class DropHover(val x: Int, val y: Int) : Win32Cmd
}

/** Paint context for [Glyph], so the same button art in [IconClose] can run
 * on any paint path that implements it. */
interface RenderCtx {
    /**
     * Takes edges, not a size: IconClose passes l + s and t + s as right and bottom.
     */
    fun rrect(l: Float, t: Float, r: Float, b: Float, radius: Float, c: Color)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, c: Color, width: Float)
}

/** Glyph closures isolate the chrome buttons' per-renderer stroke drawing from
 * the shared button layout. */
data class Glyph(val close: RenderCtx.(l: Float, t: Float, s: Float, strong: Boolean, color: Color, o: Float) -> Unit) {
    companion object
}

/** The close (✕) button glyph. */
val IconClose = Glyph { l, t, s, strong, color, o ->
    val cx = l + s / 2f; val cy = t + s / 2f; val a = s * if (strong) 0.22f else 0.17f
    // The fill's alpha is zero unless strong, so only the strong state paints a visible rounded
    // background; o scales every alpha.
    rrect(l, t, l + s, t + s, 8f, color.copy(alpha = o * (if (strong) 0.22f else 0f)))
    // The two diagonals cross at (cx, cy); strong also thickens the strokes from 2.2 to 2.4.
    line(cx - a, cy - a, cx + a, cy + a, color.copy(alpha = o * 0.95f), if (strong) 2.4f else 2.2f)
    line(cx + a, cy - a, cx - a, cy + a, color.copy(alpha = o * 0.95f), if (strong) 2.4f else 2.2f)
}

/** A full-width panel-coloured row of title content, optionally underlined by a rule. */
@Composable
fun TitleRow(modifier: Modifier = Modifier, line: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // The background sits on the Column, so the rule is drawn over the panel colour too.
    Column(modifier.fillMaxWidth().background(C.Panel)) {
        // One dp less than the full title row height leaves room for the rule.
        Row(
            Modifier.fillMaxWidth().height(Sz.TitleRow - 1.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        // Without the rule the whole row is one dp shorter than Sz.TitleRow.
        if (line) HRule()
    }
}
