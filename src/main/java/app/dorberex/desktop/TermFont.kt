package app.dorberex.desktop

import com.jediterm.terminal.ui.JediTermWidget
import com.jediterm.terminal.ui.TerminalPanel
import java.io.File

/**
 * El tamaño de la letra de la terminal, guardado en un archivo de preferencias y limitado
 * entre 9 y 26. Se aplica al instante a las terminales pasadas a [set].
 */
object TermFont {
    private val file get() = File(Store.dir, "prefs-term-font.txt")

    const val DEFAULT = 13.5f
    var size: Float =
        (runCatching { file.readText().trim().toFloat() }.getOrDefault(DEFAULT)).coerceIn(9f, 26f)
        private set

    fun set(value: Float, widgets: List<JediTermWidget>) {
        size = value.coerceIn(9f, 26f)
        // A failed write is ignored, and the new size still applies for this run.
        runCatching { file.writeText(size.toString()) }
        for (w in widgets) runCatching {
            // reinitFontAndResize no es público: se llama por reflexión.
            val m = TerminalPanel::class.java.getDeclaredMethod("reinitFontAndResize")
            m.isAccessible = true
            m.invoke(w.terminalPanel)
        }
    }
}
