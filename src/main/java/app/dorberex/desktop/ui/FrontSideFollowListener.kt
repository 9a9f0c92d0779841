package app.dorberex.desktop.ui

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Seguir al padre: recoloca cuando se mueve o cambia de tamaño. */
internal class FrontSideFollowListener(private val place: () -> Unit) : ComponentAdapter() {
    /**
     * Moving and resizing both re-place the dialog, so it keeps tracking the parent window.
     */
    override fun componentMoved(e: ComponentEvent?) = place()
    override fun componentResized(e: ComponentEvent?) = place()
}
