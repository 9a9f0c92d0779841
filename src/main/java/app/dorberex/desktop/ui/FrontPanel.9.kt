package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.window.DialogWindowScope
import app.dorberex.desktop.AppState
import app.dorberex.desktop.FrontGeometry
import app.dorberex.desktop.FrontHostKind
import app.dorberex.desktop.FrontSaved
import app.dorberex.desktop.NativeWebView
import app.dorberex.desktop.Session
import app.dorberex.protocol.PreviewPort
import app.dorberex.protocol.Previews
import java.awt.Window
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

// This file holds part of the top-level declarations of the front panel: the dialog
// content, the panel switch, the servers menu items and the web view frame placement.
// Members used here but declared elsewhere:
//   private fun frontSideWidth(width: MutableState<Int>): Int
//   private fun setServersMenuOpen(open: MutableState<Boolean>, value: Boolean)
//   private fun DisposableEffectScope.frontSideEffect(main: Window, dialog: ComposeDialog, w: State<Int>): DisposableEffectResult
//   @Composable private fun frontSideContents(state: AppState, s: Session, dialog: ComposeDialog, width: MutableState<Int>)
//   private suspend fun frontSideSync(main: Window, dialog: ComposeDialog, width: MutableState<Int>)

/** La ventana AWT que aloja el contenido actual (null si no se provee). */
private val LocalAwtWindow = compositionLocalOf<Window?> { null }

/** Contenido del diálogo lateral: sigue a la ventana principal, se reajusta cuando cambia
 *  el ancho y publica el diálogo como ventana AWT para su contenido. */
@Composable
private fun DialogWindowScope.frontSideDialogContent(
    main: Window,
    w: State<Int>,
    width: MutableState<Int>,
    state: AppState,
    s: Session,
) {
    val dialog = window
    // Keyed on both windows: if either changes, the previous effect is disposed before a new one
    // starts.
    DisposableEffect(main, dialog) { frontSideEffect(main, dialog, w) }
    val desired = frontSideWidth(width)
    // Keyed on the computed width, so each change cancels the running sync and starts a new one.
    LaunchedEffect(desired) { frontSideSync(main, dialog, width) }
    // Content inside the dialog always reads LocalOverlayOpen as false, whatever the main window
    // holds.
    CompositionLocalProvider(
        LocalOverlayOpen provides false,
        LocalAwtWindow provides dialog,
    ) { frontSideContents(state, s, dialog, width) }
}

/** El switch de escritorio ↔ teléfono en el panel front. */
@Composable
private fun frontPanelSwitch(f: FrontSaved, state: AppState, s: Session) {
    // The label names the current mode, and a click flips it.
    Btn(if (f.phone) "Teléfono" else "Escritorio", { state.setFrontPhone(s, !f.phone) }, BtnKind.Ghost, BtnSize.Sm)
}

/** Los ítems del menú Servers: ver cada preview, abrirla en el navegador y elegir
 *  dónde se muestra el panel. Cada ítem cierra el menú antes de actuar. */
@Composable
private fun ColumnScope.serversMenuItems(
    s: Session,
    open: List<PreviewPort>,
    port: Int?,
    state: AppState,
    menuOpen: MutableState<Boolean>,
) {
    val main = Previews.main(s.ports)
    // Un ítem por preview; la principal va marcada y la actual, seleccionada
    for (pp in open) {
        // With no main preview, no item gets the marker.
        val star = if (main != null && pp.port == main.port) " · principal" else ""
        val label = "Ver " + Previews.item(pp) + star
        // A null port leaves every item unselected.
        val selected = port != null && pp.port == port
        MenuItem(label, selected, enabled = state.canOpenPreview(s, pp.port), onClick = {
            setServersMenuOpen(menuOpen, false)
            state.selectFront(s, pp.port)
        })
    }
    // Abrir cada preview en el navegador
    for (pp in open) {
        MenuItem("Abrir en el navegador  " + Previews.item(pp), enabled = state.canOpenPreview(s, pp.port), onClick = {
            setServersMenuOpen(menuOpen, false)
            state.openPreview(s, pp)
        })
    }
    // Alterna entre mostrar el panel dentro de la ventana o al costado
    val side = state.frontHost == FrontHostKind.Embedded
    // The item is checked while the host is Embedded. Clicking switches Embedded to Side, and any
    // other host to Embedded.
    MenuItem("Mostrar adentro de la ventana", side, onClick = {
        setServersMenuOpen(menuOpen, false)
        state.setFrontHost(if (side) FrontHostKind.Side else FrontHostKind.Embedded)
    })
}

/** Al salir de la composición, suelta el web view nativo del hueco. */
private fun DisposableEffectScope.webHoleEffect(id: Int): DisposableEffectResult =
    onDispose { NativeWebView.destroy(id) }

/** Lleva el rect del hueco, pasado a puntos de ventana, al web view nativo. */
private fun BoxScope.webHoleFrame(win: Window, id: Int, c: LayoutCoordinates) {
    // Escala HiDPI de la pantalla de la ventana (1.0 si no se conoce)
    val scale = win.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
    // Any exception in the conversion becomes null, and the frame then uses an origin of 0,0.
    // Without a content pane, the window is converted against itself.
    val origin = runCatching {
        // Origen del contentPane dentro de la ventana; null si la conversión falla
        val rp = win as? RootPaneContainer
        rp?.contentPane?.let { SwingUtilities.convertPoint(it, 0, 0, win) }
            ?: SwingUtilities.convertPoint(win, 0, 0, win)
    }.getOrNull()
    // The position and size come in layout pixels; scale and origin are passed along so the frame
    // is converted in one place.
    val p = c.positionInWindow()
    NativeWebView.setFrame(
        id,
        FrontGeometry.toWindowPoints(p.x, p.y, c.size.width, c.size.height, scale, origin?.x ?: 0, origin?.y ?: 0),
    )
}
