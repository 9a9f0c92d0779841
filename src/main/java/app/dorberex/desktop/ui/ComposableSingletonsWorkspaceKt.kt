package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.Status

/**
 * Each lambda is created once here and shared, not rebuilt on every call.
 */
internal object ComposableSingletonsWorkspaceKt {
    /**
     * Draws nothing; it only fills whatever space its parent gives.
     */
    val lambda1 : @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize())
    }

    val lambda2 : @Composable () -> Unit = {
        StatusGlyph(Status.Permission, size = 8.dp)
    }

    val lambda3 : @Composable () -> Unit = {
        KeyText("{\u2325\u2318\u2191} pasa el teclado al pedido", T.caption)
    }
}
