package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C

@Composable
fun MainV2(state: AppState) {
    val fieldSink = FieldSink { field, value ->
        state.applyField(field, value)
    }

    MaterialTheme {
        // The overlay flag is a single OR over every dialog, sheet and pending approval. A new
        // dialog field must be added here, or it will not count as an overlay.
        CompositionLocalProvider(
            LocalTextStyle provides T.body,
            LocalFieldSink provides fieldSink,
            // any open dialog, sheet or pending server approval counts as an overlay
            LocalOverlayOpen provides (
                state.paletteOpen || state.shortcutsOpen || state.aboutOpen ||
                    state.settingsOpen || state.pairOpen || state.shareFor != null ||
                    state.encargosFor != null || state.desdeCeroFor != null ||
                    state.quickFor != null || state.revokeAsk != null || state.renameFor != null ||
                    state.killShellFor != null || state.readFor != null || state.procsFor != null ||
                    state.killAsk != null || state.helpSheet || state.reportesSheet ||
                    state.startForm != null || state.servers.any { it.approval != null }
                ),
        ) {
            // The root sees key events before its children through onPreviewKeyEvent. If
            // state.onKeyEvent returns true, the key never reaches focused children. The tap
            // detector is keyed on Unit, so it is installed once and never restarted.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .background(C.bg)
                    .onPreviewKeyEvent { state.onKeyEvent(it) }
                    .pointerInput(Unit) { detectTapGestures { } }
            ) {
                StatusBar(state)
            }
        }
    }
}

@Composable
private fun StatusBar(state: AppState) {
    TitleRow(modifier = Modifier, line = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ico(Icons.lock, C.muted, 12.dp)
            Spacer(Modifier.width(6.dp))
            // The server suffix appears only when both shown and its server are non-null. For
            // example, server "alpha" gives "Cifrado de punta a punta · alpha".
            Text(
                "Cifrado de punta a punta" + (state.shown?.server?.let { " · $it" } ?: ""),
                maxLines = 1,
                style = T.caption,
            )
        }
    }
}
