/*
 * Keeps three composable lambdas in one object so callers can pass them as slot content: a blank
 * filler, an 8 dp permission status glyph and a keyboard hint text.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.Status

internal object WorkspaceParts {
    /**
     * Takes all the space the parent allows but draws nothing, so a slot still holds its size
     * while left empty.
     */
    val filler : @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize())
    }

    val permissionGlyph : @Composable () -> Unit = {
        StatusGlyph(Status.Permission, size = 8.dp)
    }

    val requestKeysHint : @Composable () -> Unit = {
        KeyText("{\u2325\u2318\u2191} pasa el teclado al pedido", T.caption)
    }
}
