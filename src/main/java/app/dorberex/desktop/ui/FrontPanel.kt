package app.dorberex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.FrontHostKind
import app.dorberex.desktop.FrontLocal
import app.dorberex.desktop.NativeWebView
import app.dorberex.desktop.Session
import app.dorberex.protocol.Previews
import java.awt.Window

/** Ventana AWT principal; null si el host no la provee. */
val LocalAwtWindow = compositionLocalOf<Window?> { null }

/** Si la vista principal está visible. El default es `true`. */
val LocalMainVisible = compositionLocalOf { true }

/** Chip del Front local junto a la sesión. Sin front local muestra el menú de previews; con WebView
 *  nativo el chip alterna el Front; sin él, abre un menú para llevar el front al navegador. */
@Composable
fun FrontChip(state: AppState, s: Session, lead: String) {
    val front = FrontLocal.chip(s.ports) ?: run { PreviewsMenu(state, s, lead); return }
    // Without a main preview port nothing is drawn, not even the lead text.
    val main = Previews.main(s.ports) ?: return
    val k = FrontLocal.key(s.agentId, s.id)
    val hint = k in state.frontHints
    val saved = state.frontSaved(s) != null
    val can = state.canOpenPreview(s, main.port)
    Text(lead, style = T.meta)
    val color = when {
        // The hint outranks the saved state, so a saved front with an active hint still shows
        // green.
        hint -> C.green                              // rótulo verde mientras el hint esté activo
        saved -> C.text
        else -> C.text2
    }
    if (NativeWebView.available) {
        // Con WebView nativo el click alterna el Front de la sesión.
        Tip(
            msg = if (saved) "Cerrar el Front local" else "Ver el front al costado de la terminal",
            shortcut = Previews.line(s.ports),
        ) {
            Text(
                front,
                color = color,
                style = T.meta,
                modifier = Modifier.clickable(enabled = can || saved) { state.frontToggle(s) },
            )
        }
        return
    }
    // Sin WebView nativo: el chip abre un menú para abrir el front en el navegador.
    var menu by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Tip(
            msg = Previews.line(s.ports) ?: front,
            shortcut = "Abrir en el navegador",
        ) {
            Text(front, color = color, style = T.meta, modifier = Modifier.clickable { menu = true })
        }
        DarkMenu(menu, { menu = false }) {
            GhostButton(":${main.port}") {
                menu = false
                // The menu closes on every click, but the preview opens only when allowed;
                // otherwise the click does nothing else.
                if (can) state.openPreview(s, main.port)
            }
        }
    }
}

/** Front de la sesión cuando hay uno guardado y WebView nativo: en ventana al costado o dentro de la
 *  solapa, según el host actual. */
@Composable
fun FrontSide(state: AppState, s: Session) {
    // Nothing renders without a native WebView or a saved front, the same condition under which
    // the chip toggles it.
    if (!NativeWebView.available || state.frontSaved(s) == null) return
    if (state.frontHostNow == FrontHostKind.Side) {
        FrontSideWindow(state, s)
    } else {
        FrontInside(state, s)
    }
}
