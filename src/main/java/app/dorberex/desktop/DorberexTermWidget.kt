package app.dorberex.desktop

import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.JediTermWidget
import com.jediterm.terminal.ui.TerminalPanel
import com.jediterm.terminal.ui.settings.SettingsProvider
import java.awt.Font
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JScrollBar

/** The terminal widget with dorberex's behaviour: the terminal handles pending
 *  wrap itself (TerminalSinSaltoPendiente), blocked wheel scrolls are swallowed,
 *  and a missing glyph falls back to the default monospace font. */
internal class DorberexTermWidget(cols: Int, rows: Int, settings: SettingsProvider) :
    JediTermWidget(cols, rows, settings) {

    /** Called when a wheel scroll is swallowed. */
    var onScrollBlocked: (() -> Unit)? = null

    override fun createTerminal(display: TerminalDisplay, buffer: TerminalTextBuffer, styleState: StyleState): JediTerminal =
        TerminalSinSaltoPendiente(display, buffer, styleState)

    override fun createTerminalPanel(
        settings: SettingsProvider,
        styleState: StyleState,
        buffer: TerminalTextBuffer
    ): TerminalPanel = object : TerminalPanel(settings, buffer, styleState) {
        private val fallback = HashMap<Pair<Int, Float>, Font>()

        // Only wheel events can count as remote mouse actions; every other
        // mouse event stays local.
        override fun isLocalMouseAction(e: MouseEvent): Boolean =
            if (e is MouseWheelEvent) super.isLocalMouseAction(e) else true

        // When TermWheel says the scroll is blocked, swallow it and notify the
        // owner instead of passing it on.
        override fun handleMouseWheelEvent(e: MouseWheelEvent, scrollBar: JScrollBar) {
            // Consuming the event keeps it from reaching the parent scroll handling as well.
            if (TermWheel.blocked(buffer.isUsingAlternateBuffer, isRemoteMouseAction(e))) {
                e.consume()
                // Qualified because this, inside the anonymous panel, is the panel rather than the
                // widget.
                this@DorberexTermWidget.onScrollBlocked?.invoke()
                return
            }
            super.handleMouseWheelEvent(e, scrollBar)
        }

        // Glyphs the chosen font can't display fall back to the default
        // monospace family, cached per style and size.
        override fun getFontToDisplay(text: CharArray, start: Int, end: Int, style: TextStyle): Font {
            val base = super.getFontToDisplay(text, start, end, style)
            // -1 means every char in start until end has a glyph, so the chosen font is kept.
            if (base.canDisplayUpTo(text, start, end) == -1) return base
            // One fallback font is kept per style and size pair, so the map grows only with
            // distinct combinations.
            return fallback.getOrPut(base.style to base.size2D) {
                // Created at size 1, then deriveFont sets the float size, because the Font
                // constructor takes only an int.
                Font(Font.MONOSPACED, base.style, 1).deriveFont(base.size2D)
            }
        }
    }
}
