package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuItem

import app.dorberex.desktop.C

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JMenuItem

/** Renglón fino y estrecho para cada acción del menú. */
internal class MenuLine(private val item: ContextMenuItem) : JMenuItem(item.label) {
    init {
        isEnabled = item.enabled
        font = menuFont
        isOpaque = false
        isBorderPainted = false
        addActionListener { item.onClick() }
    }

    // Alto fijo; ancho según el texto, con un mínimo.
    override fun getPreferredSize(): Dimension {
        // Text width plus 28 px of padding, with the text starting at x=14. A 150 px label gives
        // 178, raised to the 220 minimum. Height is always 26.
        val w = getFontMetrics(font).stringWidth(text) + 28
        return Dimension(maxOf(w, 220), 26)
    }

    override fun paintComponent(g: Graphics) {
        // Draws on a copy so hints and colour don't leak into the caller's Graphics; finally
        // disposes it even if drawing throws.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            if (isEnabled && (model.isArmed || model.isSelected)) {
                g2.color = C.hover.awt()
                g2.fillRoundRect(4, 1, width - 8, height - 2, 8, 8)
            }
            g2.font = font
            g2.color = (if (isEnabled) C.text else C.muted).awt()
            val fm = g2.fontMetrics
            // Centers the text vertically: with height 26, font height 16 and ascent 12, the
            // baseline is (26-16)/2+12 = 17.
            g2.drawString(text, 14, (height - fm.height) / 2 + fm.ascent)
        } finally {
            g2.dispose()
        }
    }
}

/** Compose keeps the item's enabled flag internal; its JVM accessor is public, so it is read from there. */
private val ContextMenuItem.enabled: Boolean
    get() = runCatching {
        ContextMenuItem::class.java.getMethod("contextMenuItemBaseClassEnabled").invoke(this) as Boolean
    }.getOrDefault(true)
