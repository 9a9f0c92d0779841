package app.dorberex.desktop.ui

import androidx.compose.ui.graphics.Color

/** Un tramo de texto con un estilo de color/atributo ya resuelto. */
internal class TermRun(
    val text: String,
    val fg: Color,
    val bg: Color?,
    val bold: Boolean,
    val dim: Boolean,
)
