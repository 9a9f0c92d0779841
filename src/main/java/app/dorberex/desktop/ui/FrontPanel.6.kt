package app.dorberex.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.FrontLocal
import app.dorberex.desktop.NativeWebView
import app.dorberex.desktop.Session
import java.awt.Window
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.Image as SkiaImage

/** The AWT window hosting the compose content; native views are attached to it. */
private val LocalAwtWindow = compositionLocalOf<Window?> { null }

/**
 * The live site panel. A native web view is created for the session and tracks the inner box;
 * while an overlay is open the view is hidden and a still snapshot is shown in its place.
 */
@Composable
private fun WebHole(state: AppState, s: Session, url: String, phone: Boolean, manual: Int) {
    val window = LocalAwtWindow.current ?: return
    val store = FrontLocal.storeId(s.agentId, s.id)
    // A change of url, window or store creates a new native view; the previous id is then released
    // by the dispose below.
    val id = remember(url, window, store) { NativeWebView.create(window, url, store) }
    DisposableEffect(id) {
        onDispose {
            // Only positive ids name a created view, so a failed creation has nothing to release.
            if (id > 0) NativeWebView.release(id)
        }
    }

    // No native view could be created: offer the external browser instead.
    if (id <= 0) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = "No se pudo mostrar la p\u00e1gina ac\u00e1.",
                style = T.body.copy(color = C.text2))
            val onAbrir = remember(state, url) { { state.browse(url) } }
            Btn("Abrir en el navegador", onAbrir, BtnKind.Secondary, BtnSize.Sm)
        }
        return
    }

    // A session with no entry counts as tick 0.
    val reloadTick = state.frontReloads[FrontLocal.key(s.agentId, s.id)] ?: 0
    // Two distinct reload sources, each guarded by the last value it saw: [0] tick, [1] manual.
    val seen = remember(id) { intArrayOf(reloadTick, manual) }
    // A bump of the reload tick reloads once, after a short settle.
    LaunchedEffect(id, reloadTick) {
        // The remembered values start at what was current when the view was created, so the first
        // run does not reload; only later changes do.
        if (reloadTick != seen[0]) {
            seen[0] = reloadTick
            delay(700)
            NativeWebView.reload(id)
        }
    }
    // The manual reload: one reload per change.
    LaunchedEffect(id, manual) {
        // Likewise, the manual value present at creation does not trigger a reload.
        if (manual != seen[1]) { seen[1] = manual; NativeWebView.reload(id) }
    }
    val overlay = LocalOverlayOpen.current
    var shot by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    // When an overlay opens, take a snapshot (waiting briefly for it), show it as a still and hide
    // the native view; when it closes, show the view again and drop the still.
    LaunchedEffect(id, overlay) {
        if (overlay) {
            val got = CompletableDeferred<ByteArray?>()
            NativeWebView.snapshot(id) { got.complete(it) }
            // Waits at most 300 ms; a callback that never fires or delivers null leaves no still,
            // and only the background shows.
            val png = withTimeoutOrNull(300) { got.await() }
            // A snapshot that cannot be decoded gives null instead of throwing.
            shot = png?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
            // The view is hidden after the snapshot request, and even when no still was obtained.
            NativeWebView.setHidden(id, true)
        } else {
            NativeWebView.setHidden(id, false)
            shot = null
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(C.panel),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            modifier = (if (phone) Modifier.width(390.dp) else Modifier.fillMaxWidth())
                .fillMaxHeight()
                .background(C.bg)
                .onGloballyPositioned { c ->
                    val b = c.boundsInWindow()
                    // Bounds are window coordinates truncated to whole numbers, so 12.7 becomes
                    // 12; this runs on every layout change so the native view follows the box.
                    NativeWebView.position(
                        window, id, b.left.toInt(), b.top.toInt(),
                        b.width.toInt(), b.height.toInt(),
                    )
                },
        ) {
            shot?.let { Image(bitmap = it, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
        }
    }
}
