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
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import java.awt.MouseInfo
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.window.DialogWindow
import java.awt.Dialog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.Image
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import app.dorberex.protocol.PreviewPort
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.window.DialogWindowScope
import app.dorberex.desktop.FrontGeometry
import app.dorberex.desktop.FrontSaved
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import androidx.compose.ui.input.key.KeyEvent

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
            text = if (saved) "Cerrar el Front local" else "Ver el front al costado de la terminal",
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
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    Box(contentAlignment = Alignment.TopStart) {
        Tip(
            text = Previews.line(s.ports) ?: front,
            shortcut = "Abrir en el navegador",
        ) {
            Text(front, color = color, style = T.meta, modifier = Modifier.clickable { menu = true })
        }
        DarkMenu(menu, { menu = false }) {
            FrontChipMenuItems(state, s, main, can, menuState)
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

// Draggable divider beside the front panel; the clamped width is stored in the app state when the drag stops.
@Composable
private fun FrontInside(state: AppState, s: Session) {
    // Drag deltas arrive in pixels; dividing by density converts them to dp, so a 10 px drag at
    // density 2.0 widens the panel by 5 dp.
    val density = LocalDensity.current
    val avail = LocalContentWidth.current.value.toInt()
    // Seeded once from the app state; later changes to frontWidth are not picked up while this
    // stays composed.
    var width by remember { mutableStateOf(state.frontWidth.toFloat()) }
    // Clamped again on every composition because the available width can shrink without any drag.
    val shown = FrontLocal.clampWidth(width.toInt(), avail)
    Box(
        Modifier.width(5.dp).fillMaxHeight()
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                rememberDraggableState { d ->
                    width = FrontLocal.clampWidth((width + d / density.density).toInt(), avail).toFloat()
                },
                Orientation.Horizontal,
                onDragStopped = { state.frontWidth = FrontLocal.clampWidth(width.toInt(), avail) },
            ),
        contentAlignment = Alignment.Center,
    ) { VRule() }
    FrontPanel(state, s, Modifier.width(shown.dp).fillMaxHeight())
}

// Shows the front-side panel as a borderless, modeless AWT dialog owned by the main window.
@Composable
private fun FrontSideWindow(state: AppState, s: Session) {
    // The dialog needs an owner, so without one nothing is composed.
    val main = LocalAwtWindow.current ?: return
    // Reads state.frontWidth once; later changes to it are not picked up here.
    val frontWidth = remember { mutableStateOf(state.frontWidth) }
    val w = rememberUpdatedState(frontWidth.value)
    // The popup is only visible while the main window is.
    val mainVisible = LocalMainVisible.current

    // Both key handlers return false, so no key event is consumed here.
    DialogWindow(
        visible = mainVisible,
        onPreviewKeyEvent = { false },
        onKeyEvent = { false },
        create = {
            // Modeless, so the dialog does not block the main window.
            ComposeDialog(main, Dialog.ModalityType.MODELESS).apply {
                isUndecorated = true
                isResizable = false
                title = "Front local"
                // Closing the dialog from the OS does nothing.
                defaultCloseOperation = javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE
            }
        },
        dispose = { it.dispose() },
        content = { dialogContent(main, w, frontWidth, state, s) },
    )
}

/**
 * Native panel showing the remote dev server without leaving the app: a single read-only
 * line with the server menu, the URL, a manual reload, the viewing-width toggle, a button
 * that opens the URL in a normal browser, and a close button. The body is the WebView on a
 * connected tunnel, a progress line while connecting, or the connect call-to-action.
 */
@Composable
private fun FrontPanel(state: AppState, s: Session, modifier: Modifier) {
    // With no saved front for this session, the panel renders nothing at all.
    val saved = state.frontSaved(s) ?: return
    val port = state.frontPort(s)
    val alivePorts = Previews.visible(s.ports)
    val live = alivePorts.firstOrNull { it.port == port }
    val op = state.frontTunnel(s)
    // A server counts as listening only when the chosen port is among the visible ports. A null
    // port therefore never counts as listening.
    val listening = live != null
    // Bumping this counter is the only thing the reload button does; the new value reaches WebHole
    // as reloadKey. It survives recomposition but starts again at 0 when the panel leaves
    // composition.
    var reloadKey by remember { mutableStateOf(0) }

    Column(modifier.background(C.bg)) {
        // Address bar: a single read-only line with the server menu, the URL, and the
        // buttons to reload, toggle the viewing width, open in a browser and close.
        Row(
            Modifier.fillMaxWidth().height(36.dp).background(C.panel)
                .padding(start = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ServersMenu(state, s, port)
            Spacer(Modifier.width(8.dp))
            // The URL exists only while the tunnel state is "open". In any other state it is null,
            // which blanks the text and disables reload and open-in-browser.
            val url = op?.takeIf { it.state == "open" }?.url
            Text(
                url ?: "",
                Modifier.weight(1f),
                style = T.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconBtn(Icons.refresh, "Recargar", { reloadKey++ }, size = 26.dp, enabled = url != null)
            Tip(
                text = if (saved.phone) "Ver a todo el ancho" else "Ver con el ancho de un teléfono (390 px)",
            ) {
                tipContent(saved, state, s)
            }
            IconBtn(Icons.arrowUpRight, "Abrir en el navegador", { url?.let { state.browse(it) } }, size = 26.dp, enabled = url != null)
            IconBtn(Icons.close, "Cerrar el Front local", { state.closeFront(s) }, size = 26.dp)
        }
        // Notes under the address line, plus a warning when the server stops listening
        // while the tunnel is open.
        val notes = listOfNotNull(
            *state.frontPortNotes(s).toTypedArray(),
            if (!listening && op?.state == "open")
                "El servidor :$port no está escuchando: se recarga solo cuando vuelva" else null,
        )
        for (line in notes) {
            Text(
                line, Modifier.fillMaxWidth().background(C.panel).padding(horizontal = 12.dp, vertical = 3.dp),
                style = T.meta.copy(color = C.muted), maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        HRule()

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any state other than "open" or "opening", including no tunnel at all, falls through
            // to the connect call-to-action.
            when (op?.state) {
                "open" -> WebHole(state, s, op.url, saved.phone, reloadKey)
                "opening" -> Box(Modifier.padding(start = 20.dp, top = 24.dp)) {
                    TypingLine("conectando con :$port…")
                }
                else -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This uses the live port's description when it is visible, and otherwise just
                    // the port number.
                    val pretty = live?.let { "Front local · ${Previews.item(it)}" } ?: "Front local · :$port"
                    Text(pretty, style = T.body.copy(color = C.text2))
                    op?.note?.let {
                        Text(it, style = T.meta.copy(color = C.coral), maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    // Connecting needs a port and canOpenPreview. The help text blames the server
                    // being absent when the port isn't listening, and blames preview support
                    // otherwise.
                    Btn(
                        "Conectar", { state.connectFront(s) }, BtnKind.Primary, BtnSize.Md,
                        enabled = port != null && state.canOpenPreview(s, port),
                        disabledWhy = if (port != null && !listening) "La sesión no tiene ese servidor ahora"
                        else "Este servidor todavía no abre previews",
                    )
                    Text(
                        "Abre el túnel a los servidores de la sesión (pide Touch ID)",
                        style = T.meta.copy(color = C.muted),
                    )
                }
            }
        }
    }
}

/** Servers dropdown (DarkMenu). The trigger shows the current preview item, or ":"+port when it has no item or the port is not in the visible list. */
@Composable
private fun ServersMenu(state: AppState, s: Session, port: Int?) {
    val open = remember { mutableStateOf(false) }
    val list = Previews.visible(s.ports)
    // Null when port is null or is not among the visible ports; the trigger then falls back to the
    // bare port label.
    val cur = list.firstOrNull { it.port == port }
    Box(contentAlignment = Alignment.TopStart) {
        // For example, port 3000 with no item or outside the visible list shows ":3000".
        val cap = if (cur != null) Previews.item(cur) ?: ":$port" else ":$port"
        // maxWidth caps the trigger, so the long label truncates with "…".
        Text("$cap ▾", modifier = Modifier.widthIn(max = 180.dp).click({ open.value = true }, shape = R.xs), style = T.buttonSm.copy(color = C.text),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        DarkMenu(open.value, { open.value = false }) {
            serversMenuItems(s, list, port, state, open)
        }
    }
}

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
            if (id > 0) NativeWebView.destroy(id)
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
                    // This runs on every layout change so the native view follows the box.
                    webHoleFrame(window, id, c)
                },
        ) {
            shot?.let { Image(bitmap = it, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
        }
    }
}

/** Label of the front chip; a click toggles the session's front. */
@Composable
private fun FrontChipText(
    hint: Boolean, label: String, can: Boolean, open: Boolean,
    state: AppState, s: Session, color: Color,
) {
    // Stays clickable while the front is open even if opening isn't allowed, so it can still be
    // toggled.
    Text(
        (if (hint) "\u25cf " else "") + label,
        Modifier.click({ state.frontToggle(s) }, enabled = can || open, shape = R.xs),
        style = T.meta.copy(color = color), maxLines = 1,
    )
}

/** Label that opens the chip's menu; opening it also clears the hint stored under [k]. */
@Composable
private fun FrontChipMenuText(
    hint: Boolean, label: String, state: AppState, k: String, color: Color,
    menu: MutableState<Boolean>,
) {
    Text(
        (if (hint) "\u25cf " else "") + label + " \u25be",
        Modifier.click({ menu.value = true; state.frontHints.remove(k) }, shape = R.xs),
        style = T.meta.copy(color = color), maxLines = 1,
    )
}

/** Entries of the chip's menu: the main port's address, opening it, copying the address of an
 * open preview, and opening each other visible port. Every action closes the menu. */
@Composable
private fun ColumnScope.FrontChipMenuItems(
    state: AppState, s: Session, main: PreviewPort, can: Boolean,
    menu: MutableState<Boolean>,
) {
    // Only a preview whose state is "open" counts; otherwise this is null, the address falls back
    // to localhost and the copy entry is hidden.
    val op = state.previewOf(s, main.port)?.takeIf { it.state == "open" }
    // A disabled entry that only shows the address; port 3000 with no path gives
    // "localhost:3000/".
    MenuItem(op?.url ?: "localhost:${main.port}${main.path ?: "/"}", enabled = false) {}
    MenuItem("Abrir en el navegador", enabled = can) { menu.value = false; state.openPreview(s, main) }
    if (op != null) MenuItem("Copiar") { menu.value = false; copy(op.url) }
    // The main port is skipped because the entries above already cover it.
    for (p in Previews.visible(s.ports).filter { it.port != main.port }) {
        MenuItem("Abrir en el navegador  ${Previews.item(p)}", enabled = state.canOpenPreview(s, p.port)) {
            menu.value = false; state.openPreview(s, p)
        }
    }
}

/** Contenido del diálogo lateral: sigue a la ventana principal, se reajusta cuando cambia
 *  el ancho y publica el diálogo como ventana AWT para su contenido. */
@Composable
private fun DialogWindowScope.dialogContent(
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
private fun tipContent(f: FrontSaved, state: AppState, s: Session) {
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
    val embedded = state.frontHost == FrontHostKind.Embedded
    // The item is checked while the host is Embedded. Clicking switches Embedded to Side, and any
    // other host to Embedded.
    MenuItem("Mostrar adentro de la ventana", embedded, onClick = {
        setServersMenuOpen(menuOpen, false)
        state.setFrontHost(if (embedded) FrontHostKind.Side else FrontHostKind.Embedded)
    })
}

/** El ancho que pide el diálogo lateral. */
private fun frontSideWidth(width: MutableState<Int>): Int = width.value

private fun setServersMenuOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/** Sigue a la ventana principal: pone el diálogo a su costado, lo recoloca cuando se mueve o cambia
 *  de tamaño y lo fija a ella; [FrontSideDisposable] deshace todo al salir. */
private fun DisposableEffectScope.frontSideEffect(main: Window, dialog: ComposeDialog, w: State<Int>): DisposableEffectResult {
    val follow = FrontSideFollowListener { frontSideBounds(main, dialog, w) }
    val opened = FrontSideOpenedListener(dialog, main)
    frontSideBounds(main, dialog, w)
    main.addComponentListener(follow)
    dialog.addWindowListener(opened)
    NativeWebView.pin(dialog, main, true)
    return FrontSideDisposable(main, follow, dialog, opened)
}

/** Contenido del diálogo lateral: el panel y el borde derecho, que se arrastra para cambiar el ancho. */
@Composable
private fun frontSideContents(state: AppState, s: Session, dialog: ComposeDialog, width: MutableState<Int>) {
    Row(Modifier.fillMaxSize().background(C.bg)) {
        VRule()
        FrontPanel(state, s, Modifier.weight(1f).fillMaxHeight())
        // The width is saved to state only when the drag ends, not on every step.
        Box(
            Modifier
                .width(5.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .draggable(
                    rememberDraggableState {
                        // Follows the absolute pointer position so the edge stays under the cursor.
                        runCatching { MouseInfo.getPointerInfo().location.x }.getOrNull()?.let { x ->
                            width.value = (x - dialog.x).coerceIn(320, 1600)
                        }
                    },
                    Orientation.Horizontal,
                    onDragStopped = { frontSideWidthToState(state, width) },
                )
        ) {
            VRule(modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}

/** Recoloca el diálogo con el ancho elegido. */
private suspend fun frontSideSync(main: Window, dialog: ComposeDialog, width: MutableState<Int>) {
    frontSideBounds(main, dialog, width)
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

/** Encaja el diálogo al lado de la ventana principal con el ancho elegido. */
internal fun frontSideBounds(
    main: Window,
    dialog: ComposeDialog,
    widthDelegate: State<Int>,
) {
    // Bounds are recomputed from the main window's current position and size plus the chosen width
    // on every call.
    val b = FrontLocal.side(
        FrontLocal.Box(main.x, main.y, main.width, main.height),
        widthDelegate.value,
    )
    dialog.setBounds(b.x, b.y, b.w, b.h)
}

/** Se desmonta al cerrar: dejar de seguir al papá y soltarlo. */
internal class FrontSideDisposable(
    private val main: Window,
    private val follow: FrontSideFollowListener,
    private val dialog: ComposeDialog,
    private val opened: FrontSideOpenedListener,
) : DisposableEffectResult {
    /**
     * Undoes the setup: stops following the main window, drops the opened listener, and unpins the
     * dialog with false.
     */
    override fun dispose() {
        main.removeComponentListener(follow)
        dialog.removeWindowListener(opened)
        NativeWebView.pin(dialog, main, false)
    }
}

/** Seguir al padre: recoloca cuando se mueve o cambia de tamaño. */
internal class FrontSideFollowListener(private val place: () -> Unit) : ComponentAdapter() {
    /**
     * Moving and resizing both re-place the dialog, so it keeps tracking the parent window.
     */
    override fun componentMoved(e: ComponentEvent?) = place()
    override fun componentResized(e: ComponentEvent?) = place()
}

/** Al abrirse el diálogo, lo fija a la ventana principal. */
internal class FrontSideOpenedListener(
    private val dialog: ComposeDialog,
    private val main: Window,
) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent?) {
        // Pinning waits until the dialog opens; FrontSideDisposable later calls the same pin with
        // false to release it.
        NativeWebView.pin(dialog, main, true)
    }
}

/** No consume ninguna tecla. */
internal val frontSideKeyFilter: (KeyEvent) -> Boolean = { false }

/** No consume ninguna tecla. */
internal val frontSideKeyEventFilter: (KeyEvent) -> Boolean = { false }

/** Guarda el ancho elegido en el estado. */
internal fun frontSideWidthToState(
    state: AppState,
    widthDelegate: MutableState<Int>,
) {
    // Copies the current width once; later changes to the delegate need another call.
    state.frontWidth = widthDelegate.value
}

/** Se desmonta: destruir la vista web nativa con este id. */
internal class WebHoleDisposable(private val id: Int) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition and destroys the native view with this id.
        NativeWebView.destroy(id)
    }
}

/** Espera a que llegue el png. */
internal suspend fun webHolePng(got: CompletableDeferred<ByteArray?>): ByteArray? =
    got.await()
