package app.dorberex.desktop.ui

import androidx.compose.runtime.MutableState

import app.dorberex.desktop.AppState

/** Guarda el ancho elegido en el estado. */
internal fun frontSideWidthToState(
    state: AppState,
    widthDelegate: MutableState<Int>,
) {
    // Copies the current width once; later changes to the delegate need another call.
    state.frontWidth = widthDelegate.value
}
