package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import app.dorberex.desktop.AppState

@Composable
private fun RowScope.mainV2Row(
    state: AppState,
    listShown: Boolean,
    noServers: Boolean,
) {
    // weight(1f) gives this column the row width its siblings leave.
    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
        // The last flag is true only when the list is hidden and at least one server exists.
        Content(state, Modifier.fillMaxSize(), !listShown && !noServers)
        // Any pending notice is shown in a popup at the bottom of this
        // column, lifted 12dp above its lower edge.
        val avisosCuatro = state.actionNote != null || state.okNote != null
        val infoLote = state.archived != null || state.avisoLote != null
        if (avisosCuatro || infoLote) {
            // IntOffset is in pixels, so the 12dp lift is converted with the current density, and
            // the negative y moves the popup up.
            val density = LocalDensity.current
            Popup(
                alignment = Alignment.BottomCenter,
                offset = IntOffset(0, -density.run { 12.dp.roundToPx() }),
            ) {
                mainV2LambdaContent(state)
            }
        }
    }
}
