package app.dorberex.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeDialog

import app.dorberex.desktop.FrontLocal

import java.awt.Window

/** Encaja el diálogo al lado de la ventana principal con el ancho elegido. */
internal fun frontSideBounds(
    main: Window,
    dialog: ComposeDialog,
    widthDelegate: MutableState<Int>,
) {
    // Bounds are recomputed from the main window's current position and size plus the chosen width
    // on every call.
    val b = FrontLocal.side(
        FrontLocal.Box(main.x, main.y, main.width, main.height),
        widthDelegate.value,
    )
    dialog.setBounds(b.x, b.y, b.w, b.h)
}
