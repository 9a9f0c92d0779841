/*
 * Paints a Swing tooltip box with a main text, an optional muted shortcut on the same line and an
 * optional muted second line below. The preferred size uses the same font metrics and offsets as
 * painting, capped at 340 pixels wide.
 */
package app.dorberex.desktop.ui

import app.dorberex.desktop.C
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

internal class TipPanel(private val text: String, private val shortcut: String?, private val second: String?) : JComponent() {
    init { isOpaque = true; font = tipFont }
    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(font)
        var w = fm.stringWidth(text); shortcut?.let { w += 8 + fm.stringWidth(it) }
        second?.let { w = maxOf(w, fm.stringWidth(it)) }
        // One or two font lines plus 8 padding, plus a 2-pixel gap before the second line; e.g.
        // height 16 with a second line gives 42, returned as 46.
        val h = fm.height * (if (second != null) 2 else 1) + 8 + (if (second != null) 2 else 0)
        return Dimension(minOf(w + 20, 340), h + 4)
    }
    override fun paintComponent(g: Graphics) {
        // Draws on a copy so hint, color and font changes stay off the caller's Graphics; the
        // finally block disposes it.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.color = C.raised.awt(); g2.fillRect(0, 0, width, height)
            g2.color = C.border2.awt(); g2.drawRect(0, 0, width - 1, height - 1)
            g2.font = font
            var y = 6 + g2.fontMetrics.ascent
            g2.color = C.text.awt(); g2.drawString(text, 10, y)
            shortcut?.let {
                g2.color = C.muted.awt()
                // The 8-pixel gap matches the 8 added to the width in getPreferredSize.
                g2.drawString(it, 10 + g2.fontMetrics.stringWidth(text) + 8, y)
            }
            second?.let {
                y += g2.fontMetrics.height + 2
                g2.color = C.muted.awt(); g2.drawString(it, 10, y)
            }
        } finally { g2.dispose() }
    }
}
