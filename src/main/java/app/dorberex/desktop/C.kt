package app.dorberex.desktop

import androidx.compose.ui.graphics.Color

// Paleta de colores de la app.
object C {

    // Fondos
    val bg = Color(0xFF0E0F11)
    val panel = Color(0xFF121317)
    val surface = Color(0xFF16181C)
    val raised = Color(0xFF1C1E24)
    val border = Color(0xFF23252B)
    val border2 = Color(0xFF2A2D34)

    // Textos
    val text = Color(0xFFE7E9EE)
    val text2 = Color(0xFFC9CCD3)
    val text3 = Color(0xFFA9ADB6)
    val muted = Color(0xFF8B909A)
    val faint = Color(0xFF6E7480)

    // Acento
    val green = Color(0xFF3DDC97)
    val greenBg = Color(0xFF12201A)
    val greenRing = Color(0xFF1F3A2E)

    // Avisos
    val amber = Color(0xFFF5A524)
    val amberBg = Color(0xFF19170F)
    val amberBorder = Color(0xFF4A3E1E)

    // Destructivo
    val coral = Color(0xFFFF6B5E)
    val coralBg = Color(0xFF1A1416)
    val coralBorder = Color(0xFF4A2A2C)

    // Código
    val codeBg = Color(0xFF0B0C0E)

    // Capas: arista, hover, selección y pulsado.
    val edge = Color(0x0FFFFFFF)
    val layerInk = Color(0xFFC8D0E6)

    /**
     * The same ink at 6%, 10% and 15% alpha, so hover, selection and press stay distinct and keep
     * the surface tint.
     */
    val hover = layerInk.copy(alpha = 0.06f)
    val selected = layerInk.copy(alpha = 0.10f)
    val pressed = layerInk.copy(alpha = 0.15f)

    val selText = Color(0xFF14281F)

    // Texto que cae encima del verde del acento.
    val onAccent = Color(0xFF0E0F11)
}
