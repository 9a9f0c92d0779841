package app.dorberex.desktop

import app.dorberex.protocol.PaneSize

// Muestra el tamaño ajeno del panel, o lo borra si no hay.
internal fun setForeignSize(tab: Tab, size: PaneSize?) {
    // A null size clears the note instead of keeping the previous one.
    tab.foreign = size?.let { PaneSize.note(it.cols, it.rows) }
}
