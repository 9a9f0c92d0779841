package app.dorberex.desktop.ui

import androidx.compose.ui.graphics.Color
import app.dorberex.desktop.C

/** Tono del toast → los 4 colores de la banda (fondo, borde, barra, texto). */
internal enum class ToastTone(val bg: Color, val border: Color, val bar: Color?, val text: Color) {
    Error(C.coralBg, C.coral.copy(alpha = 0.7f), C.coral, C.text),
    Ok(C.greenBg, C.green.copy(alpha = 0.6f), C.green, C.text),
    /**
     * Light swaps text and background colors and draws no bar.
     */
    Light(C.text, C.text, null, C.bg),
}
