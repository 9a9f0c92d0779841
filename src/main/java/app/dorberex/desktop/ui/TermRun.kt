package app.dorberex.desktop.ui

import androidx.compose.ui.graphics.Color
import app.dorberex.desktop.C

/** Un tramo de texto con un estilo de color/atributo ya resuelto. */
internal class TermRun(
    val text: String,
    val fg: Color,
    val bg: Color?,
    val bold: Boolean,
    val dim: Boolean,
)

/** Una pantalla de terminal leída de un texto ANSI: los tramos de cada línea. */
internal class TermShot(val lines: List<List<TermRun>>)

// Los 8 colores ANSI en la paleta de la app (negro, rojo, verde, amarillo, azul, magenta, cian, blanco);
// los brillantes usan los mismos.
private val ANSI = listOf(C.codeBg, C.coral, C.green, C.amber, C.text3, C.text3, C.text2, C.text)

/**
 * Lee [ansi] como lo pinta la terminal: saltos de línea, colores SGR, negrita y
 * tenue. Las demás secuencias de escape y los caracteres de control se saltean.
 */
internal fun termShot(ansi: String): TermShot {
    val lines = mutableListOf<List<TermRun>>()
    var line = mutableListOf<TermRun>()
    val buf = StringBuilder()
    var fg = C.text; var bg: Color? = null; var bold = false; var dim = false
    fun flush() { if (buf.isNotEmpty()) { line.add(TermRun(buf.toString(), fg, bg, bold, dim)); buf.clear() } }
    var i = 0
    while (i < ansi.length) {
        val c = ansi[i]
        when {
            c == '\u001b' && ansi.getOrNull(i + 1) == '[' -> {
                var j = i + 2
                while (j < ansi.length && ansi[j] !in '@'..'~') j++
                if (ansi.getOrNull(j) == 'm') {
                    flush()
                    val ps = ansi.substring(i + 2, j).split(';').map { it.toIntOrNull() ?: 0 }
                    for (p in ps) when (p) {
                        0 -> { fg = C.text; bg = null; bold = false; dim = false }
                        1 -> bold = true
                        2 -> dim = true
                        22 -> { bold = false; dim = false }
                        in 30..37 -> fg = ANSI[p - 30]
                        39 -> fg = C.text
                        in 40..47 -> bg = ANSI[p - 40]
                        49 -> bg = null
                        in 90..97 -> fg = ANSI[p - 90]
                        in 100..107 -> bg = ANSI[p - 100]
                    }
                }
                i = j + 1
            }
            // OSC: hasta BEL o ESC \.
            c == '\u001b' && ansi.getOrNull(i + 1) == ']' -> {
                var j = i + 2
                while (j < ansi.length && ansi[j] != '\u0007' && !(ansi[j] == '\u001b' && ansi.getOrNull(j + 1) == '\\')) j++
                i = if (ansi.getOrNull(j) == '\u0007') j + 1 else j + 2
            }
            c == '\u001b' -> i += 2
            c == '\n' -> { flush(); lines.add(line); line = mutableListOf(); i++ }
            c == '\t' -> { buf.append("    "); i++ }
            c < ' ' -> i++
            else -> { buf.append(c); i++ }
        }
    }
    flush()
    if (line.isNotEmpty()) lines.add(line)
    return TermShot(lines)
}
