package app.dorberex.desktop.ui

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp

/** Fila de acciones: el nombre a la izquierda y los botones a la
 *  derecha. Medimos: si no queda sitio para una sola fila, el
 *  nombre se queda con todo el ancho y los botones bajan a su
 *  renglón. */
internal val ActionsRowMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    // Buttons are measured first at their own size; the name gets what is left.
    val actions = measurables[1].measure(loose)
    // The name's full intrinsic width plus the buttons plus a 12 dp gap. Name 200, buttons 120,
    // gap 12 gives 332, which fits in 400 but not in 300.
    val needed = measurables[0].maxIntrinsicWidth(actions.height) + actions.width +
        12.dp.roundToPx()
    val oneLine = needed <= constraints.maxWidth
    // En una línea: el nombre solo usa el ancho libre; en dos: todo el ancho.
    val nameMeasured = measurables[0].measure(
        if (oneLine) {
            // Clamped at zero so wide buttons never yield a negative max width.
            loose.copy(maxWidth = (constraints.maxWidth - actions.width).coerceAtLeast(0))
        } else {
            loose
        },
    )
    val gap = 4.dp.roundToPx()
    val height = if (oneLine) {
        maxOf(nameMeasured.height, actions.height)
    } else {
        nameMeasured.height + gap + actions.height
    }
    // Always reports the full max width, whatever the content needs.
    layout(constraints.maxWidth, height) {
        if (oneLine) {
            nameMeasured.place(0, (height - nameMeasured.height) / 2)
            actions.place(
                constraints.maxWidth - actions.width,
                (height - actions.height) / 2,
            )
        } else {
            nameMeasured.place(0, 0)
            actions.place(constraints.maxWidth - actions.width, nameMeasured.height + gap)
        }
    }
}
