package app.dorberex.desktop

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider
import java.awt.Font
import java.awt.GraphicsEnvironment

/** dorberex's terminal settings for JediTerm: the app's colours, the accent as
 *  the selection, and the bundled monospace typeface. */
internal class DorberexTermSettings : DefaultSettingsProvider() {
    companion object {
        val FG = TerminalColor(231, 233, 238)      // #E7E9EE
        val BG = TerminalColor(14, 15, 17)         // #0E0F11
        val SELECTION = TerminalColor(32, 93, 68)  // #205D44

        /** Geist Mono, bundled in the jar and registered with the graphics
         *  environment; null if it can't be loaded. */
        val MONO: Font? = runCatching {
            // The !! turns a missing resource into an exception, so runCatching leaves MONO null
            // and getTerminalFont falls back.
            val stream = DorberexTermSettings::class.java.getResourceAsStream("/fonts/GeistMono.ttf")!!
            // use closes the stream even when createFont throws.
            val font = stream.use { Font.createFont(Font.TRUETYPE_FONT, it) }
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font)
            font
        }.getOrNull()
    }

    override fun getDefaultStyle(): TextStyle = TextStyle(FG, BG)
    override fun getDefaultForeground(): TerminalColor = FG
    override fun getDefaultBackground(): TerminalColor = BG
    /**
     * Selected text is drawn on SELECTION rather than with its colours swapped.
     */
    override fun useInverseSelectionColor(): Boolean = false
    override fun getSelectionColor(): TextStyle = TextStyle(FG, SELECTION)
    /**
     * deriveFont keeps the bundled face at the exact float size; the fallback constructor takes an
     * int, so 13.5 becomes 13.
     */
    override fun getTerminalFont(): Font = MONO?.deriveFont(terminalFontSize)
        ?: Font(Font.MONOSPACED, Font.PLAIN, terminalFontSize.toInt())

    // The shared terminal font size (TermFont).
    override fun getTerminalFontSize(): Float = TermFont.size

    override fun getLineSpacing(): Float = 1.0f
    override fun simulateMouseScrollWithArrowKeysInAlternativeScreen(): Boolean = false
    // Scrollback kept by the terminal buffer.
    override fun getBufferMaxLinesCount(): Int = 5000
}
