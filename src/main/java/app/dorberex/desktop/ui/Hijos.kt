package app.dorberex.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.relTime
import app.dorberex.protocol.HijoLine
import app.dorberex.protocol.Hijos

/**
 * Panel de hijos de una sesión: un chip clicable que, abierto, expande a una
 * línea por hijo "· tipo marca palabra" + el tiempo relativo.
 */

private val CHIP_H = 26.dp
private val LINE_H = 18.dp

/** Rótulo hablado del panel, o null si no hay hijos que mostrar.
 *
 * [key] es la clave del ítem que se abre/cierra; por defecto la de la sesión. */
fun hijosLabel(s: Session, key: String = s.key, now: Long = System.currentTimeMillis()): String? {
    val v = Hijos.view(s.hijos, now) ?: return null
    return Hijos.spoken(v, HijosAbiertos.isOpen(key))
}

/** Alto del panel: chip + cuerpo si abierto. 0 si vacío. */
fun hijosAlto(s: Session, now: Long, key: String = s.key): Dp {
    val v = Hijos.view(s.hijos, now) ?: return 0.dp
    // Must mirror HijosChip's layout: chip, one LINE_H row per line, then the 4dp trailing spacer.
    // With 3 lines open that is 26 + 3×18 + 4 = 84dp.
    val body = if (HijosAbiertos.isOpen(key)) LINE_H * v.lines.size + 4.dp else 0.dp
    return CHIP_H + body
}

/**
 * El panel: chip + (si abierto) una línea por hijo. [gutter] se dibuja a la
 * izquierda de cada línea; null no dibuja nada. [indent] (0 por defecto) corre
 * TODO el panel a la derecha.
 */
@Composable
fun HijosChip(
    s: Session,
    now: Long,
    modifier: Modifier = Modifier,
    key: String = s.key,
    indent: Dp = 0.dp,
    gutter: (@Composable () -> Unit)? = null,
) {
    // A null view draws nothing, matching hijosAlto's 0dp and hijosLabel's null.
    val view = Hijos.view(s.hijos, now) ?: return
    val open = HijosAbiertos.isOpen(key)
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // Cada línea alinea su contenido gutter | indent | contenido.
        @Composable
        fun line(h: Dp, content: @Composable () -> Unit) {
            Row(
                Modifier.fillMaxWidth().height(h),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The gutter and indent are drawn on every row, including the chip and the
                // trailing spacer, so all rows start at the same column.
                gutter?.invoke()
                Spacer(Modifier.width(indent))
                content()
            }
        }
        // Chip clicable.
        line(CHIP_H) {
            Row(
                Modifier
                    .padding(bottom = 4.dp)
                    .border(1.dp, C.border2, R.full)
                    .click(
                        onClick = { HijosAbiertos.toggle(key) },
                        label = Hijos.spoken(view, open),
                        shape = R.full,
                    )
                    .padding(start = 8.dp, end = 6.dp, top = 1.dp, bottom = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(view.title, style = T.meta.copy(color = C.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(5.dp))
                Ico(Icons.chevronDown, C.muted, 10.dp, Modifier.rotate(if (open) 180f else 0f))
            }
        }
        if (open) {
            view.lines.forEach { l ->
                line(LINE_H) {
                    // Lines are cleared from the accessibility tree, so screen readers get the
                    // panel only through the chip's spoken label.
                    Row(Modifier.padding(start = 10.dp).clearAndSetSemantics { }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(
                            "· ${l.type} ${l.mark} ${l.word}",
                            modifier = Modifier.weight(1f, fill = false),
                            style = T.meta.copy(color = C.muted.copy(alpha = 0.85f)),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A line without sinceMs shows no time.
                        l.sinceMs?.let { Text("  ${relTime(it, now)}", style = T.meta.copy(color = C.muted), maxLines = 1) }
                    }
                }
            }
            // Hueco de 4dp al final del cuerpo.
            line(4.dp) { }
        }
    }
}
