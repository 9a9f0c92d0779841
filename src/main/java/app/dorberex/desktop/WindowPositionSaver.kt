/*
 * Persists each collected window position, size and placement through WindowPrefs.save after a 300
 * ms suspension.
 */
package app.dorberex.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Guarda la posición/tamaño/estado de la ventana tras esperar 300 ms. */
internal object WindowPositionSaver : FlowCollector<Triple<WindowPosition, DpSize, WindowPlacement>> {
    override suspend fun emit(value: Triple<WindowPosition, DpSize, WindowPlacement>) {
        val (pos, size, placement) = value
        // This pause drops intermediate values only if upstream cancels or conflates meanwhile; a
        // plain collect still saves every emission.
        delay(300)
        WindowPrefs.save(pos, size, placement)
    }
}
