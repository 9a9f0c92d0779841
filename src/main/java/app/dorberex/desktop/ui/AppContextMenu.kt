/*
 * Provides Swing helpers for native popup menus: a platform-dependent menu font, a Compose-to-AWT
 * color bridge, a lookup of the window under the mouse pointer, and a builder that adds one row
 * per ContextMenuItem to a heavyweight JPopupMenu.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.graphics.toArgb
import app.dorberex.desktop.C
import java.awt.Color
import java.awt.Font
import java.awt.KeyboardFocusManager
import javax.swing.BorderFactory
import javax.swing.JPopupMenu
import javax.swing.plaf.basic.BasicPopupMenuUI

internal val menuFont: Font =
    if ("mac" in System.getProperty("os.name").lowercase()) Font(".AppleSystemUIFont", Font.PLAIN, 13)
    else Font("Dialog", Font.PLAIN, 13)

internal val tipFont: Font = menuFont.deriveFont(12f)

/** The window under the pointer: the focused one if it is hit, else the last one hit, else the focused window. */
internal fun windowUnderPointer(): java.awt.Component? {
    val p = java.awt.MouseInfo.getPointerInfo()?.location
    val shown = java.awt.Window.getWindows().filter { it.isShowing && it.type != java.awt.Window.Type.POPUP }
    // Without pointer info there are no candidates, so the result falls back to the focused
    // window.
    val candidates = if (p != null) shown.filter { it.bounds.contains(p) } else emptyList()
    val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    val target = candidates.firstOrNull { it === focused } ?: candidates.lastOrNull() ?: focused ?: return null
    // A Swing top-level container yields its content pane; any other window is returned itself.
    return (target as? javax.swing.RootPaneContainer)?.contentPane ?: target
}

internal fun androidx.compose.ui.graphics.Color.awt(): Color = Color(toArgb(), true)

private fun buildMenu(entries: List<ContextMenuItem>): JPopupMenu {
    val popup = JPopupMenu()
    // A heavyweight popup gets its own native window, so the menu can extend past the owner window
    // and draw above heavyweight content.
    popup.isLightWeightPopupEnabled = false
    popup.setUI(BasicPopupMenuUI())
    popup.background = C.raised.awt()
    popup.border = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(C.border2.awt()),
        BorderFactory.createEmptyBorder(4, 0, 4, 0),
    )
    entries.forEach { popup.add(MenuLine(it)) }
    return popup
}
