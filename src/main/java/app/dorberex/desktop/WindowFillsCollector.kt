package app.dorberex.desktop

import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.flow.FlowCollector

/** Marca en [state] si la ventana ocupa la pantalla (cualquier estado que no sea Floating). */
internal class WindowFillsCollector(private val state: AppState) : FlowCollector<WindowPlacement> {
    override suspend fun emit(value: WindowPlacement) {
        // Maximized and Fullscreen both count as filling; only Floating does not.
        state.windowFills = value != WindowPlacement.Floating
    }
}
