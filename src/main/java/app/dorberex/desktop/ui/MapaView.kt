package app.dorberex.desktop.ui

import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.Mapa
import kotlin.math.abs
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.C
import app.dorberex.protocol.MapaNodo
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextOverflow
import app.dorberex.protocol.MapaPlegado
import app.dorberex.protocol.plural
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import app.dorberex.protocol.EncargoApp
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import app.dorberex.desktop.AgentIcon
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import app.dorberex.protocol.MapaAccion
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextAlign
import app.dorberex.protocol.MapaDetalle
import java.util.Locale
import kotlin.math.round
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import app.dorberex.protocol.MapaCuenta
import app.dorberex.protocol.MapaCuota
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import app.dorberex.protocol.MapaCuentaFila

/** Las cajas clicables del mapa: columnas + nodos + marcos. */
private fun elegibles(m: Mapa): List<Elegible> {
    val columnas = m.columnas.map {
        // Una columna toma como alto el de la cabecera del mapa.
        Elegible(it.key, it.x, it.y, it.w, m.cabeza)
    }
    val nodos = m.nodos.map { Elegible(it.key, it.x, it.y, it.w, it.h) }
    val marcos = m.marcos.map { Elegible(it.key, it.x, it.y, it.w, it.h) }
    // This order breaks ties. `minByOrNull` keeps the first minimum, so a column beats a node or
    // frame at equal score.
    return columnas + nodos + marcos
}

/** Mover la selección por la CLAVE del host (no por índice visible): pasa a la
 *  caja más cercana en la dirección pulsada. Un `sel` sin caja arranca por la inicial. */
fun mapaMover(m: Mapa, sel: String?, dir: String): String? {
    val es = elegibles(m)
    // A null or vanished `sel` returns the initial key, which may itself be null.
    val cur = es.firstOrNull { it.key == sel } ?: return mapaInicial(m)
    val otros = es.filter { it.key != cur.key }
    // Candidatos en la dirección; si no hay, cualquier otra caja por la misma relación de centros.
    val enDireccion = otros.filter {
        // Any `dir` other than "der", "izq" or "abajo" is treated as up.
        when (dir) {
            "der" -> it.x >= cur.x + cur.w
            "izq" -> it.x + it.w <= cur.x
            "abajo" -> it.y >= cur.y + cur.h
            else -> it.y + it.h <= cur.y
        }
    }
    // The fallback compares centres only, so it can pick boxes that overlap `cur`.
    val cands = enDireccion.ifEmpty {
        otros.filter {
            when (dir) {
                "der" -> it.cx > cur.cx
                "izq" -> it.cx < cur.cx
                "abajo" -> it.cy > cur.cy
                else -> it.cy < cur.cy
            }
        }
    }
    // La más cercana, pesando la desviación sobre el eje perpendicular a la dirección.
    return cands.minByOrNull { c ->
        val dx = abs(c.cx - cur.cx)
        val dy = abs(c.cy - cur.cy)
        // Perpendicular deviation counts double, so staying in line wins. Moving "der": dx=10,
        // dy=0 scores 10, while dx=4, dy=4 scores 12, so the first box is chosen.
        if (dir == "der" || dir == "izq") dx + 2 * dy else dy + 2 * dx
    }?.key ?: cur.key
}

/** La clave del elemento ENFOCADO del mapa: el seleccionado si sigue en el mapa,
 *  o la inicial si no. */
fun mapaElegido(m: Mapa, sel: String?): String? {
    val vigente = sel != null && (
        m.columnas.any { it.key == sel } || m.nodos.any { it.key == sel } || m.marcos.any { it.key == sel }
    )
    return if (vigente) sel else mapaInicial(m)
}

/** Título del panel de detalle del elemento seleccionado: el texto del nodo
 *  «+ N ▸», o si no el título de su detalle. Null si no hay. */
fun mapaTitulo(m: Mapa, sel: String?, tz: ((Long) -> Int?)? = null): String? {
    if (sel == null) return null
    val mas = m.nodos.firstOrNull { it.key == sel && it.tipo == "mas" }
    // "mas" nodes take their title from the expand text, never from `detalle`.
    if (mas != null) return EncargoMapa.masTexto(mas.n, mas.abierta)
    return EncargoMapa.detalle(m, sel, tz)?.titulo
}

/** Clave de la caja por la que arranca el mapa: la que el host marque, si no la
 *  primera sesión, si no la primera columna. Null solo si no hay ninguna. */
fun mapaInicial(m: Mapa): String? =
    m.inicial ?: m.nodos.firstOrNull { it.tipo == "sesion" }?.key ?: m.columnas.firstOrNull()?.key

/**
 * Enter sobre el elemento seleccionado:
 * · nodo «+ N ▸» → expande/colapsa la red
 * · subagente → abre la sesión de su nodo madre
 * · sesión → la abre · lote → lo abre.
 */
fun mapaEnter(state: AppState, m: Mapa, sel: String?) {
    // Only nodes react to Enter. Columns, frames and unknown keys do nothing.
    val n = m.nodos.firstOrNull { it.key == sel } ?: return
    when (n.tipo) {
        "sesion" -> state.sessions
            .firstOrNull { it.agentId == n.agentId && it.id == n.sessionId }
            ?.let { state.openSession(it) }
        "mas" -> state.mapaAlternar(n.agentId)
        "subagente" -> n.de?.let { de ->
            m.nodos.firstOrNull { it.key == de }?.let { madre ->
                state.sessions
                    .firstOrNull { it.agentId == madre.agentId && it.id == madre.sessionId }
                    ?.let { state.openSession(it) }
            }
        }
        "lote" -> n.id?.let { state.openLote(it) }
    }
}

/** Una caja elegible para `mapaMover`: centro y medidas para ordenar por cercanía. */
private data class Elegible(val key: String, val x: Int, val y: Int, val w: Int, val h: Int) {
    /**
     * Integer division rounds down: x=0, w=5 gives cx=2.
     */
    val cx get() = x + w / 2
    val cy get() = y + h / 2
}

@Composable
fun MapaView(
    state: AppState,
    modifier: Modifier = Modifier,
) {
    // Tick que incrementa tras cada recargarMapa() — fuerza re-memo del m.
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        // Un solo timer cada 30s que llama recargarMapa().
        while (true) {
            // Delay comes first: the first reload runs 30s after entering composition.
            delay(30_000)
            state.recargarMapa()
            // Bumped only after recargarMapa() returns, so the new map is read once the reload
            // ends.
            tick = tick + 1
        }
    }

    MapaScreen(state, rememberMapa(state, tick), modifier)
}

@Composable
fun rememberMapa(state: AppState, tick: Int = 0): Mapa {
    // Keyed on tick, so a fresh derivedStateOf calls state.mapa() again after each reload, even if
    // mapa() reads no snapshot state.
    val m by remember(tick) { derivedStateOf { state.mapa() } }
    return m
}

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
    val traer = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val focus = remember { FocusRequester() }
    var self by remember { mutableStateOf(false) }
    val hs = rememberScrollState()
    val vs = rememberScrollState()
    val density = LocalDensity.current

    // Entrar a la pestaña = tomar el teclado.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Llegada a la vista: al mover la selección y al traer un nodo (tras esperar 1 frame).
    LaunchedEffect(sel) { claves[sel]?.let { aLaVista(hs, vs, density, it) } }
    LaunchedEffect(traer.value) {
        val k = traer.value?.first ?: return@LaunchedEffect
        // Waits one frame so the change made by alternar is composed before the node's rectangle
        // is used to scroll.
        withFrameNanos { }
        // A key missing from claves, for instance a node that is not eligible, causes no scroll.
        claves[k]?.let { aLaVista(hs, vs, density, it) }
    }

    // Trae un +N a la vista y lo deja seleccionado.
    fun alternar(n: MapaNodo) {
        state.mapaSel = n.key
        // The counter makes each toggle a new value, so the effect below restarts even when the
        // same node is toggled twice in a row.
        alternar(state, traer, n)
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

/**
 * Cabecera del mapa: título, leyenda de líneas, los dos filtros y el
 * resumen de la organización.
 */
@Composable
private fun MapaHeader(state: AppState, m: Mapa) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The legend row gets weight(1f), so it takes the leftover width and keeps both toggle
        // chips pushed to the right end; its entries keep their width there and are clipped, never wrapped.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Mapa",
                style = T.largeTitle,
            )
            Spacer(Modifier.width(16.dp))
            // Leyenda: glifo de la línea, color y qué representa
            Row(
                modifier = Modifier.weight(1f).clipToBounds().wrapContentWidth(Alignment.Start, unbounded = true),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Leyenda("\u2501\u25b6", C.green, "encargo")
                Leyenda("\u2504", C.faint, "subagente")
                Leyenda("\u25ad", C.muted, "permiso")
            }
            // Los dos filtros del mapa
            ToggleChip(
                "Mostrar todas",
                state.mapaTodas,
                { state.mapaTodas = !state.mapaTodas },
            )
            Spacer(Modifier.width(8.dp))
            // Each chip inverts its AppState flag on every click.
            ToggleChip(
                "Mostrar subagentes",
                state.mapaSubs,
                { state.mapaSubs = !state.mapaSubs },
            )
        }
        // With no organization view selected, the summary is labelled "Personal".
        val org = state.orgView?.name ?: "Personal"
        val rep = m.conteo.enCurso
        // Joined with a middle dot; held to one line without an overflow setting, so extra text is
        // clipped.
        Text(
            listOf(
                org,
                plural(m.conteo.servidores, "servidor", "servidores"),
                plural(rep, "reparto en curso", "repartos en curso"),
            ).joinToString(" \u00b7 "),
            style = T.callout.copy(color = C.muted),
            maxLines = 1,
        )
        // Lo que quedó fuera del mapa, enumerado en una sola línea
        if (m.plegados.isNotEmpty()) {
            // Held to one line with an ellipsis, so a long list is cut off and the trailing names
            // are not shown.
            Text(
                "Sin nada en el mapa: " + m.plegados.joinToString(", ") {
                    // Archived entries get an "(archivado)" suffix; real ones show the bare name.
                    when (it) {
                        is MapaPlegado.Real -> it.doblaje.name
                        is MapaPlegado.Archivada -> "${it.doblaje.name} (archivado)"
                    }
                },
                style = T.meta.copy(color = C.faint),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One legend entry: only the glyph takes the caller's color, while the label always uses C.muted,
 * so entries differ by glyph and color alone.
 */
@Composable
private fun Leyenda(glifo: String, color: Color, texto: String) {
    // Centering keeps the glyph level with its label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = glifo,
            style = T.meta.copy(color = color)
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = texto,
            style = T.meta.copy(color = C.muted)
        )
    }
}

@Composable
private fun MapaLienzo(state: AppState, m: Mapa, sel: String?, onAlternar: (MapaNodo) -> Unit = { state.alternarMas(it) }, onSel: (String) -> Unit) {
    // Rebuilt only when m changes. If two nodes share a key, associateBy keeps the last one.
    val porKey = remember(m) { m.nodos.associateBy { it.key } }
    Box(Modifier.size(m.ancho.dp, m.alto.dp)) {
        // Columnas y, dentro, su título y sus cuentas.
        for (c in m.columnas) {
            val elegida = sel == c.key
            Box(
                Modifier.offset(c.x.dp, c.y.dp).size(c.w.dp, c.h.dp).clip(R.lg)
                    .background(C.panel).border(1.dp, C.border, R.lg)
            )
            Column(
                Modifier.offset((c.x + 12).dp, (c.y + 10).dp).size((c.w - 24).dp, (m.cabeza - 10 - 12).dp)
                    .clip(R.sm)
                    .then(if (elegida) Modifier.border(2.dp, C.green, R.sm) else Modifier)
                    .click(onClick = { onSel(c.key) }, label = c.name, focusable = false).padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Box(Modifier.height(20.dp), contentAlignment = Alignment.CenterStart) {
                    Text(c.name, style = T.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (c.offline) Text("sin conexión", style = T.meta.copy(color = C.coral), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.height(22.dp))
                else if (c.cuentas.isNotEmpty()) CuentasCaja(c.cuentas, c.mas)
                else Text(plural(c.n, "sesión", "sesiones"), style = T.meta.copy(color = C.muted), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.height(22.dp))
            }
        }

        // Aristas sesión→lote, bajo las pastillas.
        Canvas(Modifier.size(m.ancho.dp, m.alto.dp)) {
            for (a in m.aristas) {
                // Only "lote" edges are drawn here. Every other arista type is skipped.
                if (a.tipo != "lote") continue
                val desde = Offset(a.x1.dp.toPx(), a.y1.dp.toPx())
                val hasta = Offset(a.x2.dp.toPx(), a.y2.dp.toPx())
                val path = Path().apply {
                    moveTo(desde.x, desde.y)
                    // Both control points are pushed m.gap horizontally, so the curve leaves and
                    // arrives level. For example, with desde.x=100, hasta.x=300 and gap=40, the
                    // controls sit at x=140 and x=260.
                    cubicTo(desde.x + m.gap.dp.toPx(), desde.y, hasta.x - m.gap.dp.toPx(), hasta.y, hasta.x, hasta.y)
                }
                drawPath(path, C.border, style = Stroke(1.3.dp.toPx()))
            }
        }

        // Nodes are drawn after the edges so they cover the line ends. Any tipo that is not listed
        // falls through to Pastilla.
        for (n in m.nodos) {
            val mod = Modifier.offset(n.x.dp, n.y.dp).size(n.w.dp, n.h.dp)
            when (n.tipo) {
                "sesion" -> NodoSesion(n, sel == n.key, mod) { onSel(n.key) }
                "lote" -> NodoLote(n, sel == n.key, mod) { onSel(n.key) }
                "mas" -> NodoMas(n, sel == n.key, mod) { onAlternar(n) }
                else -> Pastilla(n, sel == n.key, mod) { onSel(n.key) }
            }
        }

        // Marcos de Permiso firmado, con su origen, destinos y estado.
        for (x in m.marcos) {
            val elegido = sel == x.key
            // If de matches no node, the origin shows as an empty string.
            val origen = porKey[x.de]?.label ?: ""
            Row(
                Modifier.offset(x.x.dp, x.y.dp).size(x.w.dp, x.h.dp).clip(R.md)
                    .drawBehind {
                        // A selected frame gets a 2dp dashed border and an unselected one gets
                        // 1dp. The frame is drawn behind the content, so it is not clipped by the
                        // padding.
                        val t = if (elegido) 2.dp.toPx() else 1.dp.toPx()
                        drawRoundRect(
                            if (elegido) C.green else C.border,
                            cornerRadius = CornerRadius(4.dp.toPx()),
                            style = Stroke(
                                width = t,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                            )
                        )
                    }
                    .click(onClick = { onSel(x.key) }, label = "Permiso firmado de $origen", focusable = false).padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Permiso firmado", style = T.headline, maxLines = 1)
                Text(
                    " · $origen → ${plural(x.destinos, "destino", "destinos")} · ",
                    style = T.callout.copy(color = C.text2), maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Consumo y vencimiento del permiso.
                val usado = x.used; val cupo = x.max
                // The time uses the timezone offset at exp, not the current offset. When the
                // permit is not vigente, any estado other than revoked or expired reads "sin
                // cupo".
                val vence = if (x.vigente) "hasta " + EncargoApp.hhmm(x.exp, state.tzOffset(x.exp))
                    else when (x.estado) { "revoked" -> "cortado"; "expired" -> "venció"; else -> "sin cupo" }
                Text("$usado de $cupo pedidos · $vence", style = T.meta.copy(color = C.text2), maxLines = 1)
                Spacer(Modifier.weight(1f))
                if (x.vigente) {
                    // Parar todo: selecciona el marco y deja su clave en state.mapaParar.
                    Text(
                        "Parar todo",
                        Modifier.click(onClick = { onSel(x.key); state.mapaParar = x.key }, label = "Parar todo", focusable = false)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        style = T.callout.copy(color = C.coral)
                    )
                }
            }
        }
    }
}

/**
 * Sets selected only when chosen; unchosen nodes leave it unset rather than false.
 */
private fun Modifier.elegidoSem(elegido: Boolean): Modifier =
    semantics { if (elegido) selected = true }

/** Tarjeta de una sesión dentro del mapa. */
@Composable
private fun NodoSesion(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // Borde verde si está elegido, coral si pide atención, neutro en otro caso.
    val borde = if (elegido) {
        // Chosen takes precedence over needing attention.
        Modifier.border(2.dp, C.green, R.md)
    } else if (n.necesita) {
        Modifier.border(1.dp, C.coralBorder, R.md)
    } else {
        Modifier.border(1.dp, C.border2, R.md)
    }
    // Order matters: clip comes before background so the fill follows the R.md corners, the border
    // draws over the fill, and padding comes last so the click area includes it.
    Row(
        mod
            // Una sesión fantasma se muestra atenuada.
            .alpha(if (n.fantasma != null) 0.6f else 1f)
            .clip(R.md)
            .background(C.surface)
            .then(borde)
            .click(onClick, label = n.label + ": " + EncargoMapa.linea(n))
            .elegidoSem(elegido)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sin agente conocido se muestra el icono de claude.
        AgentIcon(n.agent ?: "claude", 18.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the rest of the row, so long text is ellipsized instead
        // of widening the row.
        Column(Modifier.weight(1f)) {
            Text(
                n.label.orEmpty(),
                style = T.rowTitle.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                EncargoMapa.linea(n),
                style = T.meta.copy(color = cadenaColor(n.linea?.tono)),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun NodoLote(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // Selection shows as a 2dp green border instead of 1dp.
    Column(
        mod.clip(R.md).background(C.greenBg)
            .border(if (elegido) 2.dp else 1.dp, if (elegido) C.green else C.greenRing, R.md)
            .click(onClick, label = "Reparto ${n.titulo?.ifEmpty { null } ?: "sin título"}: ${n.k} de ${n.n} respondieron", hover = false).elegidoSem(elegido).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Reparto · ${n.titulo?.ifEmpty { null } ?: "sin título"}", style = T.rowTitle.copy(color = C.green, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${n.k}/${n.n} respondieron ›", style = T.meta.copy(color = C.green), maxLines = 1)
    }
}

@Composable
private fun NodoMas(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // The same text is the visible caption and the click label.
    val texto = EncargoMapa.masTexto(n.n, n.abierta)
    // Keyed on elegido so a new lambda makes drawBehind redraw with the new colour; without the
    // key the stored lambda would keep the colour from the first selection state.
    val punteado = remember<DrawScope.() -> Unit>(elegido) {
        {
            // Borde discontinuo con la forma de R.md.
            val col = if (elegido) C.greenRing else C.text2
            val sw = 1.dp.toPx()
            val dash = 4.dp.toPx(); val gap = 4.dp.toPx()
            // The outline comes from R.md at the current size, so the dashes follow the same
            // rounded corners as the clip.
            drawOutline(R.md.createOutline(size, layoutDirection, this), col,
                style = Stroke(sw, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap))))
        }
    }
    Box(
        mod.clip(R.md).drawBehind(punteado)
            .click(onClick, label = texto, hover = false).elegidoSem(elegido).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(texto, style = T.callout.copy(color = C.text2), maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/** Pastilla del contenedor: etiqueta compacta y clicable, resaltada cuando está elegida. */
@Composable
private fun Pastilla(n: MapaNodo, elegido: Boolean, mod: Modifier, onClick: () -> Unit) {
    // Clip before background so the fill takes the rounded shape. The border uses the same shape.
    Box(
        mod.clip(R.full).background(C.panel)
            .border(if (elegido) 2.dp else 1.dp, if (elegido) C.green else C.border2, R.full)
            .click(onClick, label = EncargoMapa.pastilla(n), shape = R.full, hover = false)
            .elegidoSem(elegido)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // solo la etiqueta, en una línea
        Text(EncargoMapa.pastilla(n), style = T.meta.copy(color = C.muted, fontSize = 10.5.sp, letterSpacing = 0.sp), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
}

/**
 * Panel con el detalle de lo seleccionado en el mapa y sus acciones. Parar todo lleva
 * confirmación previa.
 */
@Composable
fun MapaPanel(state: AppState, m: Mapa, sel: String?, modifier: Modifier = Modifier) {
    // d is null both when nothing is selected and when detalle yields nothing for the selected
    // key.
    val d = sel?.let { EncargoMapa.detalle(m, it, state::tzOffsetAt) }
    Column(
        modifier
            .background(C.panel)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (d == null) {
            // Nodo "mas" seleccionado: ayuda de su columna; si no, texto fijo.
            val masNombre = m.nodos.firstOrNull { it.key == sel && it.tipo == "mas" }
                ?.let { mn -> m.columnas.firstOrNull { it.agentId == mn.agentId }?.name }
            // Falls back to the fixed text when the node isn't "mas" or no column matches its
            // agentId.
            Text(
                masNombre?.let { EncargoMapa.masAyuda(it) }
                    ?: "Elegí algo del mapa para ver el detalle.",
                style = T.callout.copy(color = C.muted),
            )
        } else {
            // Scrolleable para que el detalle siempre entre, aunque se achique la ventana.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Choosing a block goes through mapaElegirBloque, which is handed openIniciar as
                // its callback.
                MapaDetalleContent(state, d) { key -> state.mapaElegirBloque(key, state::openIniciar) }
            }
            // Nota visible bajo el detalle.
            state.mapaNote?.let { note ->
                Text(
                    note,
                    Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                    style = T.callout.copy(color = C.coral),
                )
            }
            // Motivo de la primera acción deshabilitada; si ya hay nota, no se repite.
            val motivo = d.acciones.firstOrNull { !it.habilitada && it.motivo != null }?.motivo
            // Only one of the note and the motive shows at a time; an existing mapaNote hides the
            // motive.
            if (motivo != null && state.mapaNote == null) {
                Text("No podés contestarle desde acá: $motivo.",
                    style = T.meta.copy(color = C.muted))
            }
            // Confirmación de "Parar todo".
            if (state.mapaParar == d.key) {
                // Shown only while mapaParar matches this detail's key, so selecting another node
                // hides the prompt without clearing mapaParar.
                Column(
                    Modifier.fillMaxWidth()
                        .clip(R.md)
                        .background(C.coralBg)
                        .border(1.dp, C.coralBorder, R.md)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "¿Parar todo? Se corta el permiso: nadie puede pedir más. " +
                            "Lo que ya están haciendo sigue en su pantalla.",
                        style = T.callout,
                    )
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Btn("Parar todo", {
                            // Usa el `lote` de la acción "parar", si viene.
                            val lote = d.acciones.firstOrNull { it.id == "parar" }?.lote
                            // lote stays null when there is no "parar" action or it carries none;
                            // mapaPararYa receives that null as is.
                            state.mapaPararYa(m, d.key, lote)
                        }, BtnKind.DestructiveFilled, BtnSize.Sm)
                        // Clearing mapaParar is what closes the prompt, since it only renders when
                        // mapaParar equals d.key.
                        Btn("No", { state.mapaParar = null }, BtnKind.Ghost, BtnSize.Sm)
                    }
                }
            }
            // Todas las acciones del detalle.
            d.acciones.forEach { MapaBoton(state, m, d.key, it) }
        }
    }
}

// Botón de acción del mapa. Mientras el lote de la acción "pasar" se está
// mandando, el botón muestra "Mandando…" y queda deshabilitado.
@Composable
private fun MapaBoton(state: AppState, m: Mapa, key: String, a: MapaAccion) {
    // Only "pasar" with a lote can show sending; a lote absent from loteSending reads as null,
    // which counts as not sending.
    val sending = a.id == "pasar" && a.lote != null &&
        (state.loteSending[a.lote] == true)
    // Any other estilo falls back to Secondary.
    val kind = when (a.estilo) {
        "primario" -> BtnKind.Primary
        "peligro" -> BtnKind.Destructive
        else -> BtnKind.Secondary
    }
    val label = if (sending) "Mandando…" else a.label
    Btn(label, { state.mapaAccion(m, key, a) }, kind, BtnSize.Lg,
        enabled = a.habilitada && !sending, modifier = Modifier.fillMaxWidth())
}

// Detail view of a map entry: its type, title, subtitle, rows, answers and text.
@Composable
fun MapaDetalleContent(state: AppState, d: MapaDetalle, onElegir: (String) -> Unit) {
    // Locale.ROOT keeps the uppercasing independent of the user's locale.
    Text(d.tipo.uppercase(Locale.ROOT), style = T.section.copy(color = C.muted))
    Text(
        d.titulo,
        style = T.title,
        modifier = Modifier.semantics { heading() },
    )
    if (d.sub.isNotEmpty()) {
        // Subtitles take their tono colour, except "libre", which uses text2.
        Text(
            d.sub,
            style = T.callout.copy(color = cadenaColor(d.tono).takeIf { d.tono != "libre" } ?: C.text2),
        )
    }
    // The rule and rows appear only when there is at least one row.
    if (d.filas.isNotEmpty()) {
        HRule()
        // A row's value is the first present of v, hora (formatted with the offset for that time)
        // or plata, and empty otherwise.
        d.filas.forEach { f ->
            val v = f.v
                ?: f.hora?.let { EncargoApp.hhmm(it, state.tzOffset(it)) }
                ?: f.plata?.let {
                    // Amount in cents, formatted as "units.cents"
                    val c = round(it * 100).toLong()
                    // Rounds to whole cents first, then splits them: 12.5 becomes 1250, shown as
                    // "12.50", and 3.07 becomes 307, shown as "3.07". padStart keeps the cents at
                    // two digits.
                    val s = "${c / 100}.${(c % 100).toString().padStart(2, '0')}"
                    "US${"$"}$s estimado"
                }
                ?: ""
            Row(verticalAlignment = Alignment.Top) {
                Text(f.k, style = T.callout.copy(color = C.muted), maxLines = 1)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the value all width left after the one-line key, aligned to the
                // end.
                Text(
                    v,
                    style = T.meta.copy(color = filaColor(f.tono), textAlign = TextAlign.End),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    // Tapping an answer passes its key to onElegir.
    d.respuestas.forEach { r ->
        Column(
            modifier = Modifier.fillMaxWidth().clip(R.md)
                .background(C.surface)
                .border(1.dp, C.border, R.md)
                .click(onClick = { onElegir(r.key) }, label = r.quien, focusable = false)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(r.quien, style = T.rowTitle.copy(fontWeight = FontWeight.Medium))
            Text(r.estado, style = T.meta.copy(color = cadenaColor(r.tono)))
        }
    }
    d.texto?.let {
        Text(
            it,
            style = T.meta.copy(color = C.text2),
            modifier = Modifier.fillMaxWidth().clip(R.md)
                .background(C.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

/** Color del tono de una línea de estado: permiso en coral, trabajando o libre en verde,
 *  terminada apagada. */
fun cadenaColor(tono: String?): Color = when (tono) {
    "permiso" -> C.coral
    "trabajando", "libre" -> C.green
    "fin" -> C.muted
    else -> C.text2
}

fun filaColor(tono: String?): Color {
    return when (tono) {
        "permiso" -> C.coral
        "fin" -> C.muted
        else -> C.text
    }
}

/**
 * `agotado` is checked first, so an exhausted quota shows coral even when stale.
 */
fun cuotaColor(q: MapaCuota): Color {
    return when {
        q.agotado -> C.coral
        q.stale -> C.muted
        else -> C.text2
    }
}

fun cuentaColor(tono: String?): Color {
    return when (tono) {
        "agotada" -> C.coral
        "vieja" -> C.muted
        "sin-cuota" -> C.amber
        else -> C.text2
    }
}

/**
 * pct 80 with ventana "5h" gives " 80 % · 5h", and a null ventana gives " 80 %".
 */
fun cuotaCaja(q: MapaCuota): String = " ${q.pct} %${q.ventana?.let { " · $it" } ?: ""}"

@Composable
fun CuentasCaja(cuentas: List<MapaCuenta>, mas: Int = 0, alMedir: ((String, Boolean) -> Unit)? = null) {
    Column(Modifier.fillMaxWidth()) {
        // At most three accounts are drawn. `mas` is a separate count from the caller and is not
        // derived from this list.
        cuentas.take(3).forEach { c ->
            val f = EncargoMapa.cuenta(c)
            Column(
                Modifier.fillMaxWidth().height(22.dp).clearAndSetSemantics {
                    // The row is read as one item: account name and quota together
                    contentDescription = "${f.nombre} ${f.cuota}".trim()
                },
                verticalArrangement = Arrangement.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AgentIcon(c.agent, 13.dp, C.muted)
                    Spacer(Modifier.width(6.dp))
                    // The weighted name takes the width the quota leaves and ellipsizes. Each
                    // layout reports whether it overflowed under the key "nombre".
                    Text(
                        text = f.nombre,
                        modifier = Modifier.weight(1f),
                        style = T.meta.copy(color = C.muted),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        onTextLayout = { info: TextLayoutResult ->
                            alMedir?.invoke("nombre", info.didOverflowWidth)
                        }
                    )
                    // An empty quota is skipped, which gives the name the full row width.
                    if (f.cuota.isNotEmpty()) {
                        Text(
                            text = " ${f.cuota}",
                            style = T.meta.copy(color = cuentaColor(f.tono)),
                            maxLines = 1,
                            softWrap = false,
                            onTextLayout = { info: TextLayoutResult ->
                                alMedir?.invoke("cuota", info.didOverflowWidth)
                            }
                        )
                    }
                }
                // The bar is drawn only when a percentage exists. Its 19.dp start inset is the
                // 13.dp icon plus the 6.dp spacer, which lines the track up under the name.
                f.pct?.let { p ->
                    Box(
                        Modifier
                            .padding(start = 19.dp, top = 2.dp)
                            .fillMaxWidth()
                            .height(2.dp)
                            .clip(R.sm)
                            .background(C.border)
                    ) {
                        // The fill fraction is clamped, so 40 gives 0.4 of the track, while 150
                        // fills it fully and a negative value leaves it empty. A stale ("vieja")
                        // account uses the fainter colour here instead of its text colour.
                        Box(
                            Modifier
                                .fillMaxWidth(p.coerceIn(0, 100) / 100f)
                                .fillMaxHeight()
                                .background(if (f.tono == "vieja") C.faint else cuentaColor(f.tono))
                        )
                    }
                }
            }
        }
        if (mas > 0) {
            Text(
                text = EncargoMapa.mas(mas),
                modifier = Modifier.height(18.dp),
                style = T.meta.copy(
                    color = C.muted,
                    textDecoration = TextDecoration.Underline
                ),
                maxLines = 1
            )
        }
    }
}

/**
 * Alterna el nodo y pide traerlo a la vista. El contador crece en cada
 * pedido, así que volver a pedir la misma clave también se atiende.
 */
private fun alternar(state: AppState, traer: MutableState<Pair<String, Int>?>, n: MapaNodo) {
    state.mapaAlternar(n.agentId)
    // With no earlier request the counter starts at 1.
    traer.value = n.key to ((traer.value?.second ?: 0) + 1)
}

/**
 * Desplaza los dos scrolls lo justo para que [e] quede a la vista, con
 * 24 px de margen. Sin viewport medido todavía no hace nada.
 */
private suspend fun aLaVista(hs: ScrollState, vs: ScrollState, density: Density, e: Elegible) {
    // Before the first layout a viewport size is 0, and every target would be measured against
    // nothing.
    if (hs.viewportSize <= 0 || vs.viewportSize <= 0) return
    with(density) {
        // Element coordinates are in dp and scroll positions in pixels, so both edges are
        // converted first.
        val x0 = e.x.dp.roundToPx()
        val x1 = (e.x + e.w).dp.roundToPx()
        val y0 = e.y.dp.roundToPx()
        val y1 = (e.y + e.h).dp.roundToPx()
        if (x0 < hs.value) {
            hs.animateScrollTo(x0 - 24)
        } else if (x1 > hs.value + hs.viewportSize) {
            // Scrolls so the right edge sits 24 px inside the viewport; e.g. x1 = 500 with a 300
            // px viewport gives 224.
            hs.animateScrollTo(x1 - hs.viewportSize + 24)
        }
        if (y0 < vs.value) {
            vs.animateScrollTo(y0 - 24)
        } else if (y1 > vs.value + vs.viewportSize) {
            vs.animateScrollTo(y1 - vs.viewportSize + 24)
        }
    }
}

private fun marcarFoco(self: MutableState<Boolean>, st: FocusState) {
    self.value = st.isFocused
}

private fun SemanticsPropertyReceiver.describirMapa(m: Mapa, titulo: String?) {
    contentDescription = "Mapa: " + m.conteo.sesiones + " sesiones en " + m.columnas.size +
        " servidores. Las flechas eligen; \u21a9 abre."
    stateDescription = titulo?.let { "Elegido: $it" } ?: "Nada elegido"
}

/** Elige la ventana [k], descarta el pedido de parar y la nota, y devuelve el foco al mapa. */
private fun elegir(state: AppState, focus: FocusRequester, k: String) {
    state.mapaSel = k
    state.mapaParar = null
    state.mapaNote = null
    // A failed focus request is ignored, so the selection made above still stands.
    runCatching { focus.requestFocus() }
}

private fun nombrePlegado(it: MapaPlegado): CharSequence =
    it.name + (if (it.offline) " (sin conexi\u00f3n)" else "")

private fun alternarEnLienzo(state: AppState, it: MapaNodo) {
    // Only toggles; unlike alternar, it asks for no scrolling.
    state.mapaAlternar(it.agentId)
}

/** Dibuja las aristas, un `Path` por arista. Las de subagente van grises y
 *  punteadas, sin punta de flecha; las demas llevan punta en el ultimo punto.
 *  Los puntos vienen en dp y se pasan a px para el Canvas. */
private fun DrawScope.drawAristas(m: Mapa) {
    for (a in m.aristas) {
        // With fewer than two points there is no line to draw, and the arrow head needs a
        // second-to-last point.
        if (a.puntos.size < 2) continue
        val dense = a.tipo == "subagente"
        val stroke = if (dense) C.faint
                     else if (a.tono == "fin") C.muted else C.green
        val path = Path()
        // Each point is converted from dp to px on its own; the first one starts the path.
        a.puntos.forEachIndexed { i, (x, y) ->
            if (i == 0) path.moveTo(x.dp.toPx(), y.dp.toPx())
            else path.lineTo(x.dp.toPx(), y.dp.toPx())
        }
        drawPath(
            path, stroke,
            style = Stroke(2.dp.toPx(), cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = if (dense) PathEffect.dashPathEffect(
                    floatArrayOf(3.dp.toPx(), 4.dp.toPx())) else null),
        )
        if (!dense) {
            // Punta de flecha: triangulo en el ultimo punto, orientado segun el penultimo.
            val (px, py) = a.puntos[a.puntos.size - 2]
            val (tx, ty) = a.puntos.last()
            // Math.signum keeps only the direction of the last segment, not its length, so the
            // head is always 7dp long on a straight segment. If the last two points coincide, both
            // signs are 0 and the triangle collapses onto the tip.
            val dx = Math.signum((tx - px).toFloat())
            val dy = Math.signum((ty - py).toFloat())
            val tip = Offset(tx.dp.toPx(), ty.dp.toPx())
            val len = 7.dp.toPx(); val wid = 4.5f.dp.toPx()
            val base = Offset(tip.x - dx * len, tip.y - dy * len)
            val arrow = Path().apply {
                moveTo(tip.x, tip.y)
                // (-dy, dx) is perpendicular to the segment, so the two wings sit 4.5dp on each
                // side of the base. For a segment going down (dx=0, dy=1), the base is 7dp above
                // the tip and the wings are at base.x ∓ 4.5dp.
                lineTo(base.x - dy * wid, base.y + dx * wid)
                lineTo(base.x + dy * wid, base.y - dx * wid)
                close()
            }
            drawPath(arrow, stroke)
        }
    }
}

/** Borde de los nodos canvas: discontinuo, o solido si esta elegido. */
private fun DrawScope.drawBordeNodo(elegido: Boolean) {
    val c = if (elegido) C.green else C.border2
    drawRoundRect(
        color = c,
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
        style = Stroke(width = (if (elegido) 2 else 1).dp.toPx(),
            pathEffect = if (elegido) null else PathEffect.dashPathEffect(
                floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
    )
}

/** Borde del selector "mas" (variante de la caja del nodo). */
private fun DrawScope.drawMasBorde(elegido: Boolean) {
    val c = if (elegido) C.green else C.border2
    drawRoundRect(
        color = c,
        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
        style = Stroke(width = (if (elegido) 2 else 1).dp.toPx(),
            pathEffect = if (elegido) null else
                PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
    )
}

/** Selecciona un nodo del grafico y limpia la nota de aviso. */
private fun selectMapaKey(s: AppState, k: String) {
    s.mapaSel = k
    s.mapaNote = null
}

/** Region viva del panel del mapa: se anuncia al cambiar. */
private fun cortesSem(): SemanticsPropertyReceiver.() -> Unit =
    { liveRegion = LiveRegionMode.Polite }

/** Encabezado del detalle: region viva que se anuncia al cambiar. */
private fun encabezadoSem(): SemanticsPropertyReceiver.() -> Unit =
    {
        heading()
        liveRegion = LiveRegionMode.Polite
    }

/** La fila elegida se marca como seleccionada y dicta "elegido" como estado. */
private fun SemanticsPropertyReceiver.applyElegido(sel: Boolean) {
    selected = sel
    // stateDescription is only set when the row is selected; otherwise it is left untouched.
    if (sel) stateDescription = "elegido"
}

/** La fila se lee entera ("voz"). */
private fun SemanticsPropertyReceiver.applyVoz(f: MapaCuentaFila) {
    contentDescription = f.voz
}

/** Avisa al medidor si el texto de la cuenta se desborda. */
private fun medirCuenta(on: ((String, Boolean) -> Unit)?, r: TextLayoutResult) {
    // With no listener nothing is reported; the key tells the listener which text overflowed.
    on?.invoke("cuenta", r.hasVisualOverflow)
}

/** Avisa al medidor si el texto de la cuota se desborda. */
private fun medirCuota(on: ((String, Boolean) -> Unit)?, r: TextLayoutResult) {
    on?.invoke("cuota", r.hasVisualOverflow)
}
