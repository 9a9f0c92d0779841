package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaNodo

/** Pantalla del mapa: lienzo desplazable a la izquierda, panel de detalle a la derecha. */
@Composable
fun MapaScreen(state: AppState, m: Mapa, modifier: Modifier = Modifier) {
    val es = remember(m) { elegibles(m) }
    val claves = remember(m) { es.associateBy { it.key } }
    // Selección saneada al render.
    val sel = mapaElegido(m, state.mapaSel)
    // Recomputed only when the map or the selection changes.
    val titulo = remember(m, sel) { mapaTitulo(m, sel, state::tzOffsetAt) }

    // Poda del estado al cambiar el mapa.
    LaunchedEffect(m) { state.mapaPodar(m) }

    // Traer: clave del nodo que se lleva a la vista.
    var traer by remember { mutableStateOf<Pair<String, Int>?>(null) }
    val focus = remember { FocusRequester() }
    var self by remember { mutableStateOf(false) }
    val hs = rememberScrollState()
    val vs = rememberScrollState()
    val density = LocalDensity.current

    // Entrar a la pestaña = tomar el teclado.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    suspend fun aLaVista(e: Elegible) {
        val (x, y) = arch_ia_app.mapaALaVista(
            hs.value, vs.value, hs.viewportSize, vs.viewportSize,
            e.rect.left, e.rect.top, e.rect.right, e.rect.bottom, px = 24f,
        )
        // The result is in dp and is converted to pixels because scroll states work in pixels.
        hs.animateScrollTo(with(density) { x.dp.roundToPx() })
        vs.animateScrollTo(with(density) { y.dp.roundToPx() })
    }

    // Llegada a la vista: al mover la selección y al traer un nodo (tras esperar 1 frame).
    LaunchedEffect(sel) { claves[sel]?.let { aLaVista(it) } }
    LaunchedEffect(traer) {
        val k = traer?.first ?: return@LaunchedEffect
        // Waits one frame so the change made by alternar is composed before the node's rectangle
        // is used to scroll.
        withFrameNanos { }
        // A key missing from claves, for instance a node that is not eligible, causes no scroll.
        claves[k]?.let { aLaVista(it) }
    }

    // Trae un +N a la vista y lo deja seleccionado.
    fun alternar(n: MapaNodo) {
        state.mapaSel = n.key
        // The counter makes each toggle a new value, so the effect below restarts even when the
        // same node is toggled twice in a row.
        traer = n.key to ((traer?.second ?: 0) + 1)
    }

    Row(modifier.fillMaxSize().background(C.bg)) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            MapaHeader(state, m)
            Box(
                Modifier.weight(1f).fillMaxWidth()
                    .onFocusChanged { self = it.isFocused }
                    .focusRequester(focus)
                    .onPreviewKeyEvent { e ->
                        fun mover(d: String): Boolean { state.mapaSel = mapaMover(m, sel, d); state.mapaParar = null; state.mapaNote = null; KeyboardMode.on = true; return true }
                        // Keys are handled only when this box itself holds focus, on key-down,
                        // with no modifier, and while no text field has focus; otherwise false
                        // lets the event travel on.
                        if (!self || e.type != KeyEventType.KeyDown || e.isMetaPressed || e.isCtrlPressed || e.isAltPressed || state.fieldFocused) return@onPreviewKeyEvent false
                        when (e.key) {
                            Key.DirectionRight -> mover("der"); Key.DirectionLeft -> mover("izq")
                            Key.DirectionDown -> mover("abajo"); Key.DirectionUp -> mover("arriba")
                            // A "mas" node toggles and is brought into view instead of being
                            // opened.
                            Key.Enter -> { val n = m.nodos.firstOrNull { it.key == sel }; if (n != null && n.tipo == "mas") alternar(n) else mapaEnter(state, m, sel); true }
                            // Escape is consumed only when there is a stop to clear; otherwise it
                            // passes to outer handlers.
                            Key.Escape -> { if (state.mapaParar != null) { state.mapaParar = null; true } else false }
                            else -> false
                        }
                    }
                    .focusable()
                    .semantics { contentDescription = "mapa de sesiones · $titulo · flechas = mover · entrar = abrir · esc = nada" },
                contentAlignment = Alignment.TopStart,
            ) {
                // The "show all" hint appears only while mapaTodas is off.
                if (m.nodos.isEmpty()) {
                    Text("No hay encargos ni repartos vivos, y nada te necesita." + if (!state.mapaTodas) " \u00abMostrar todas\u00bb suma las sesiones abiertas." else "", style = T.callout.copy(color = C.muted), modifier = Modifier.padding(24.dp))
                } else {
                    Box(Modifier.fillMaxSize().horizontalScroll(hs).verticalScroll(vs), contentAlignment = Alignment.TopStart) {
                        // A click selects the node and puts focus back on the box, so the arrow
                        // keys keep working.
                        MapaLienzo(state, m, sel, { n: MapaNodo -> alternar(n) }, { key: String -> state.mapaSel = key; focus.requestFocus() })
                    }
                }
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(C.border))
        MapaPanel(state, m, sel, Modifier.width(300.dp).fillMaxHeight())
    }
}
