/*
 * Loads and saves the window's position, size and placement as one space-separated line in a text
 * file. Load starts from a 1440x900 default and applies saved fields until one fails to parse.
 * Save writes nothing while the position is unspecified.
 */
package app.dorberex.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File

/** Window geometry persisted in [Store]'s directory. */
object WindowPrefs {
    /**
     * The getter re-evaluates on each access, so it follows the current `Store.dir`.
     */
    private val file get() = File(Store.dir, "prefs-window.txt")

    fun load(): WindowState {
        // A read failure, such as a missing file, yields null and keeps the defaults.
        val v = runCatching { file.readText().trim().split(' ') }.getOrNull()
        val st = WindowState(width = 1440.dp, height = 900.dp)
        if (v != null && v.size >= 5) runCatching {
            // The field order is x, y, width, height, placement. A non-number throws here, and
            // `runCatching` drops every later step.
            val (x, y, w, h) = v.take(4).map { it.toFloat() }
            // Only honour a saved position that still lands on a connected screen.
            val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
            val onScreen = screens.any { it.intersects(Rectangle(x.toInt(), y.toInt(), w.toInt(), h.toInt())) }
            if (onScreen) st.position = WindowPosition(x.dp, y.dp)
            // Size is clamped to at least 640x480, so a saved width of 300 becomes 640.
            st.size = DpSize(w.dp.coerceAtLeast(640.dp), h.dp.coerceAtLeast(480.dp))
            // An unknown name throws after position and size are already applied, so only
            // placement keeps its default.
            st.placement = WindowPlacement.valueOf(v[4])
        }
        return st
    }

    fun save(pos: WindowPosition, size: DpSize, placement: WindowPlacement) {
        // When the position is unspecified, the previous file stays untouched.
        if (!pos.isSpecified) return
        runCatching {
            file.writeText("${pos.x.value} ${pos.y.value} ${size.width.value} ${size.height.value} ${placement.name}")
        }
    }
}
