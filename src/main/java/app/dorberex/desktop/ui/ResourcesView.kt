package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.desktop.shellTitle
import app.dorberex.protocol.ResGroup
import app.dorberex.protocol.ResLevel
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import app.dorberex.desktop.AgentIcon
import app.dorberex.protocol.Quotas
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import app.dorberex.protocol.Resources
import app.dorberex.protocol.ServerStats
import kotlin.time.Duration.Companion.minutes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.clip
import kotlin.Pair
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.font.FontWeight
import app.dorberex.protocol.plural
import androidx.compose.ui.unit.Dp
import app.dorberex.protocol.ProcInfo
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import app.dorberex.protocol.ResAlert
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.dorberex.desktop.agentLabel
import app.dorberex.protocol.Quota
import app.dorberex.protocol.QuotaView
import java.util.TimeZone
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import app.dorberex.protocol.KillTarget
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy

/** Color con el que se pinta un nivel de recurso. */
fun levelColor(l: ResLevel): Color =
  when (l) {
    ResLevel.Ok -> C.text
    ResLevel.Warn -> C.amber
    ResLevel.Critical -> C.coral
  }

/** Título legible de un grupo de consumo: el de su shell o su sesión, o uno genérico. */
fun AppState.groupTitle(agentId: String, g: ResGroup): String =
  when {
    g.isShell -> shells.firstOrNull { it.agentId == agentId && it.name == g.name }
      ?.let { shellTitle(it.cwd, it.name) } ?: "shell"
    else -> g.label ?: sessions.firstOrNull { it.agentId == agentId && it.id == g.id }?.let { it.name ?: it.title } ?: "sesión"
  }

/** Sesión de un grupo; null si es una shell o no está en `sessions`. */
fun AppState.sessionOf(agentId: String, g: ResGroup): Session? =
  if (g.isShell) null
  else sessions.firstOrNull { it.agentId == agentId && it.id == g.id }

/** Sección de recursos del servidor: cabecera, medidores y consumidores. Sin
 *  estadísticas no muestra nada. */
@Composable
fun ResourcesSection(state: AppState, s: ServerState, modifier: Modifier = Modifier) {
  val ch = s.channel
  if (ch != null && !state.offlineMode) {
    // Keyed on the channel, so a new channel stops the old watch and starts one on the new
    // channel. Offline mode never watches.
    DisposableEffect(ch) {
      // Mientras la sección está visible y hay canal, se piden estadísticas al servidor.
      state.startStatsWatch(s)
      onDispose { state.stopStatsWatch(s) }
    }
  }

  // The watch is registered before this early return so that stats are requested even while none
  // have arrived yet.
  val st = s.stats ?: return

  Column(
    modifier,
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Cabecera: título + modo de las estadísticas ("en vivo" si alguien está mirando).
    Row(verticalAlignment = Alignment.CenterVertically) {
      SectionTitle("Recursos")
      Spacer(Modifier.weight(1f))
      Text(
        if (st.watching || s.statsWatchers > 0) "en vivo · últimos 15 min" else "últimos 15 min",
        style = T.meta,
      )
    }

    Meters(st)
    ConsumersList(state, s, st)
  }
}

/**
 * Las cuotas del servidor, cada una con el icono de su agente y su cifra: atenuada si es
 * antigua, en coral si está agotada.
 */
@Composable
fun QuotaSection(s: ServerState, clock: Long? = null, modifier: Modifier = Modifier) {
    // Sin `clock` la hora actual se refresca cada 30 s.
    var tick by remember { mutableStateOf(System.currentTimeMillis()) }
    if (clock == null) {
        // Keyed on Unit, the loop starts once and is cancelled when the section leaves
        // composition. When a clock is given, no loop runs and the time stays fixed.
        LaunchedEffect(Unit) {
            while (true) {
                delay(30_000)
                tick = System.currentTimeMillis()
            }
        }
    }
    val now = clock ?: tick
    val tzOffsetAt: (Long) -> Int = remember {
        { t -> java.util.TimeZone.getDefault().getOffset(t * 1000) }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        SectionTitle("Cuota")
        Quotas.sorted(s.quotas, now).forEach { q ->
            val v = Quotas.view(q, now, tzOffsetAt = tzOffsetAt)
            Row(
                Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                    // Screen readers also hear the staleness that sighted users see only as
                    // colour.
                    contentDescription = if (v.stale) "${q.agent}: ${v.text}. Cifra antigua, se refresca solo" else "${q.agent}: ${v.text}"
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                AgentIcon(q.agent, 15.dp, if (v.stale) C.muted else C.text2)
                Spacer(Modifier.width(8.dp))
                // An exhausted quota stays coral even when stale. Only the icon dims for
                // staleness.
                val color = when {
                    v.agotado -> C.coral
                    v.stale -> C.muted
                    else -> C.text
                }
                // Una sola línea, truncada por el final.
                Text(v.text, style = T.body.copy(color = color), maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            }
        }
    }
}

// Lays out the memory, disk and CPU meters side by side in a row.
@Composable
private fun Meters(st: ServerStats) {
    val memPct = Resources.memUsedRatio(st.mem) * 100
    val disk = Resources.worstDisk(st) // el disco más lleno
    val history = st.history
    // Fifteen minutes is 900000 ms.
    val windowSpan = 15.minutes.inWholeMilliseconds
    // Floor of 1.0 keeps the history division below from dividing by zero when the reported total
    // is 0 or negative.
    val totalMem = st.mem.total.coerceAtLeast(1.0)
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Meter(
            "Memoria", memPct,
            Resources.memLevel(st),
            Resources.memLine(st.mem),
            Modifier.weight(1f).fillMaxHeight(),
            series = history.map { it.at to it.memUsed / totalMem * 100.0 },
            end = st.at, window = windowSpan, threshold = 90.0,
        )
        // With no disk the meter is left out, and the remaining meters split the row width between
        // them by equal weight.
        if (disk != null) Meter(
            "Disco", disk.usedRatio * 100,
            Resources.diskLevel(disk), Resources.diskLine(disk),
            Modifier.weight(1f).fillMaxHeight(),
            series = null,
            end = st.at, window = windowSpan, threshold = 95.0,
            extra = if (st.disks.size > 1) "${st.disks.size} discos · se muestra el más lleno" else null,
        )
        Meter(
            "CPU", st.cpuPct, ResLevel.Ok, Resources.cpuLine(st),
            Modifier.weight(1f).fillMaxHeight(),
            series = history.map { it.at to it.cpu },
            end = st.at, window = windowSpan, threshold = null,
        )
    }
}

@Composable
private fun Meter(
    label: String, pct: Double, level: ResLevel, detail: String, modifier: Modifier,
    series: List<Pair<Long, Double>>?, end: Long, window: Long,
    threshold: Double?, extra: String? = null,
) {
    val color = levelColor(level)
    val border = when (level) {
        ResLevel.Critical -> C.coralBorder
        ResLevel.Warn -> C.amberBorder
        ResLevel.Ok -> C.border
    }
    // Merges the card into one accessibility node, so a screen reader reads the label, percentage
    // and detail as one phrase rather than each text on its own.
    Column(
        modifier
            .clip(R.md)
            .background(C.surface)
            .border(1.dp, border, R.md)
            .padding(14.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$label ${Resources.pct(pct)}, $detail" },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label.uppercase(), style = T.section)
            Spacer(Modifier.weight(1f))
            // Only Warn and Critical show a badge; Ok leaves the header with just the label.
            when (level) {
                ResLevel.Critical -> Text("crítico", style = T.meta.copy(color = C.coral))
                ResLevel.Warn -> Text("alto", style = T.meta.copy(color = C.amber))
                else -> {}
            }
        }
        Text(Resources.pct(pct), style = T.largeTitle.copy(color = color))
        // At the Ok level the bar and sparkline use neutral text colours, so only Warn and
        // Critical stand out.
        Bar(pct, color = if (level == ResLevel.Ok) C.text3 else color)
        Text(detail, style = T.meta, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (extra != null) Text(extra, style = T.caption)
        // Takes the leftover height so the sparkline sits at the bottom; this only has an effect
        // when the caller's modifier gives the card a fixed or stretched height.
        Spacer(Modifier.weight(1f))
        // With no series the sparkline is left out entirely, and the threshold is not used.
        if (series != null) {
            Sparkline(
                series, end = end, window = window, threshold = threshold,
                color = if (level == ResLevel.Ok) C.text2 else color,
                modifier = Modifier.fillMaxWidth().height(44.dp),
            )
        }
    }
}

/**
 * Thin rounded percentage bar: a raised full-width track with a [color] fill
 * covering [pct] percent (clamped to 0-100).
 */
@Composable
fun Bar(pct: Double, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(R.full)
            .background(C.raised)
    ) {
        // Example: a pct of 150 fills the whole track, and a negative pct leaves it empty.
        Box(
            modifier = Modifier
                .fillMaxWidth((pct / 100.0).coerceIn(0.0, 1.0).toFloat())
                .height(4.dp)
                .clip(R.full)
                .background(color)
        )
    }
}

/**
 * Line sparkline with an optional horizontal [threshold] line.
 * [end] is the latest sample's timestamp — the end of the fixed [window]
 * span; the newest point is anchored at the right edge and older points
 * extend left (x positioned along [window]).
 */
@Composable
fun Sparkline(
    points: List<Pair<Long, Double>>,
    end: Long,
    window: Long,
    threshold: Double?,
    color: Color,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height; val pad = 2.dp.toPx()
        // Fewer than two points or a non-positive window draws nothing, not even the threshold
        // line. The window check also keeps xAt from dividing by zero. Example: with end 100000,
        // window 60000 and pad 2 on a 204px canvas, t 70000 sits halfway, so x = 2 + 0.5 * 200 =
        // 102.
        if (points.size >= 2 && window > 0) {
            // x by timestamp fraction into the window: the newest point
            // (t == end) lands on the right edge, older ones trail left.
            // Y spans a fixed 0-100 % range, top = 100, so the threshold
            // line stays at an absolute height.
            fun xAt(t: Long) = pad + (t - (end - window)).toFloat() / window * (w - 2 * pad)
            // Example: 75 % on a 104px-high canvas gives y = 2 + 0.25 * 100 = 27.
            fun yOf(t: Double) = pad + (1 - (t / 100).coerceIn(0.0, 1.0).toFloat()) * (h - 2 * pad)
            val line = Path().apply {
                moveTo(xAt(points.first().first).coerceAtLeast(pad), yOf(points.first().second))
                // A timestamp past end is clamped to the right padding and stays on the canvas.
                for (p in points) lineTo(xAt(p.first).coerceAtMost(w - pad), yOf(p.second))
            }
            // The threshold line is drawn before the path so the sparkline sits on top. It spans
            // the full width and ignores the padding.
            threshold?.let { drawLine(C.amber.copy(alpha = 0.4f), Offset(0f, yOf(it)), Offset(w, yOf(it)), strokeWidth = 1f) }
            drawPath(
                line,
                color = color,
                style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

// Lists resource consumers: a header row, one row per group sorted by memory,
// and a summary row for the rest of the system.
@Composable
private fun ConsumersList(state: AppState, s: ServerState, st: ServerStats) {
    val groups = Resources.byMemory(st)
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(
            Modifier.fillMaxWidth().height(Sz.section),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle("Qué consume", modifier = Modifier.weight(1f))
            // The 56 dp CPU and 72 dp RAM widths are repeated in the summary row below, so the
            // figures line up under these headings. Change them in both places together.
            Text(
                "CPU", Modifier.width(56.dp), style = T.section, textAlign = TextAlign.End,
            )
            Text(
                "RAM", Modifier.width(72.dp), style = T.section, textAlign = TextAlign.End,
            )
            // The 96 dp trailing gap is also repeated in the summary row. Both rows must keep the
            // same total width for the CPU and RAM columns to stay aligned.
            Spacer(Modifier.width(96.dp))
        }
        // With no groups, only this message appears. The header and the summary row are still
        // drawn.
        if (groups.isEmpty()) {
            Text("No hay sesiones ni shells corriendo en ${s.saved.name}.", style = T.callout)
        }
        groups.forEach { g -> ConsumerRow(state, s, st, g) }
        Row(
            Modifier.fillMaxWidth().height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(26.dp))
            Text(
                "El resto del sistema",
                Modifier.weight(1f), style = T.body.copy(color = C.muted),
            )
            Text(
                Resources.pct(st.othersCpu), Modifier.width(56.dp), style = T.meta,
                textAlign = TextAlign.End,
            )
            Text(
                Resources.bytes(st.othersRss), Modifier.width(72.dp), style = T.meta,
                textAlign = TextAlign.End,
            )
            Spacer(Modifier.width(96.dp))
        }
    }
}

// _________ Tabla de consumidores

@Composable
private fun ConsumerRow(state: AppState, s: ServerState, st: ServerStats, g: ResGroup) {
    val agentId = s.saved.agentId
    // Heavy means the group's resident memory is at least a tenth of the server's total, so with a
    // total of 16 GiB the threshold is 1.6 GiB. Only then is the memory figure drawn brighter and
    // semi-bold.
    val heavy = g.rss >= 0.1 * st.mem.total
    Column(Modifier.fillMaxWidth()) {
        HRule()
        Row(
            Modifier.fillMaxWidth().heightIn(min = 36.dp).click({
                if (g.isShell) {
                    // Shells are matched by agent and name. If no open shell matches, the click
                    // does nothing.
                    state.shells.firstOrNull { it.agentId == agentId && it.name == g.name }?.let { state.selectShell(it) }
                } else {
                    // A null result from sessionOf leaves the selection unchanged.
                    state.sessionOf(agentId, g)?.let { state.select(it) }
                }
            }, shape = R.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 26dp width matches the indent passed to ProcRow, so the child row lines up
            // under the title.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.CenterStart) {
                if (g.isShell) Ico(Icons.terminal, C.muted, 15.dp)
                else AgentIcon(g.agent ?: "claude", 15.dp)
            }
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(state.groupTitle(agentId, g), Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = if (g.isShell) T.shellTitle else T.rowTitle)
                Text(" · ${plural(g.procs, "proceso", "procesos")}", maxLines = 1, style = T.meta)
            }
            Text(Resources.pct(g.cpu), Modifier.width(56.dp), textAlign = TextAlign.End,
                style = T.meta.copy(color = C.text2))
            Text(Resources.bytes(g.rss), Modifier.width(72.dp), textAlign = TextAlign.End,
                style = T.meta.copy(color = if (heavy) C.text else C.text2,
                    fontWeight = if (heavy) FontWeight(600) else FontWeight.Normal))
            Spacer(Modifier.width(96.dp))
        }
        // Only the first of the top processes is shown, and an empty list adds no child row.
        g.top.firstOrNull()?.let { p -> ProcRow(state, agentId, g, p, indent = 26.dp) }
    }
}

// One process line: label, name, pid, CPU, memory and kill button.
@Composable
fun ProcRow(
    state: AppState,
    agentId: String,
    g: ResGroup,
    p: ProcInfo,
    indent: Dp = 0.dp,
) {
    Row(
        Modifier.fillMaxWidth().height(32.dp).padding(start = indent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "└ " tree marker before the process label.
        Text("└ ", style = T.meta.copy(color = C.faint))
        Text(
            p.label,
            maxLines = 1,
            style = T.code.copy(color = C.text2),
        )
        // The short name is shown only when there is a hint that differs from it.
        val name = buildString {
            if (p.hint != null && p.hint != p.name) append("  ${p.name}")
            // With name "java", pid 812 and a differing hint, this gives "  java · pid 812".
            // Otherwise it is just " · pid 812".
            append(" · pid ${p.pid}")
        }
        // Weight takes the space left by the fixed-width columns, so only this text shrinks and
        // ellipsizes when the row is narrow.
        Text(
            name,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = T.meta,
        )
        Text(Resources.pct(p.cpu), Modifier.width(56.dp), style = T.meta, textAlign = TextAlign.End)
        Text(
            Resources.bytes(p.rss),
            Modifier.width(72.dp),
            style = T.meta.copy(color = C.text2),
            textAlign = TextAlign.End,
        )
        // The fixed-width slot stays even when no button is drawn, so the CPU and memory columns
        // line up across rows.
        Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterEnd) {
            // Kill permission is checked per group, so every process in a group shows or hides the
            // button together.
            if (state.canKill(g)) {
                Btn("Terminar", onClick = { state.askKill(agentId, g, p) }, kind = BtnKind.Ghost, size = BtnSize.Sm)
            }
        }
    }
}

// Small status chip with the server's resource summary, tinted by its level.
@Composable
fun ResChip(s: ServerState) {
    // hidden when stats are missing or the server is neither online nor reconnecting
    if (s.statsMissing || !(s.online || s.reconnecting)) return
    // The flags above can pass while stats is still null, so that case also renders nothing.
    val stats = s.stats ?: return
    // A null result from Resources.chip hides the chip; otherwise it supplies both the label and
    // the level that picks the tint.
    val (text, level) = Resources.chip(stats) ?: return
    // One colour drives all three layers: fill at 14% alpha, border at 45%, text at full strength.
    val c = levelColor(level)
    Box(
        modifier = Modifier
            .height(16.dp)
            .clip(R.full)
            .background(c.copy(alpha = 0.14f))
            .border(1.dp, c.copy(alpha = 0.45f), R.full)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, maxLines = 1, style = T.meta.copy(color = c, fontWeight = FontWeight(500))) }
}

/**
 * Card de recurso: `stats` del agente + alerta `res` si la hay.
 */
@Composable
fun ResourceCard(state: AppState, s: ServerState, a: ResAlert, modifier: Modifier = Modifier) {
    val st = s.stats
    val agentId = s.saved.agentId
    // Alerts without a group get no session, so canInterrupt stays false.
    val session = a.group?.let { state.sessionOf(agentId, it) }
    // Solo se puede interrumpir una sesión que está trabajando y sobre la que se puede actuar aquí
    val canInterrupt = session != null && session.live == "working" && session.canActHere(state)
    // The clip comes before drawBehind, so the 3dp coral strip on the left follows the rounded
    // corners. The 17dp start padding leaves room for it.
    Column(
        modifier
            .fillMaxWidth()
            .clip(R.md)
            .background(C.coralBg)
            .border(1.dp, C.coralBorder, R.md)
            .drawBehind { drawRect(C.coral, size = Size(3.dp.toPx(), size.height)) }
            .padding(start = 17.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ico(Icons.server, C.coral, 16.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                a.text,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = T.headline,
            )
        }
        if (st != null) {
            // The 26dp indent equals the 16dp icon plus the 10dp spacer, so this line lines up
            // under the headline text.
            Text(
                buildString {
                    if (a.kind == "mem") {
                        append(
                            "Memoria ${Resources.pct(Resources.memUsedRatio(st.mem) * 100)}" +
                                " \u00b7 quedan ${Resources.bytes(Resources.memAvail(st.mem))}"
                        )
                        Resources.memHighSince(st)?.let {
                            // Elapsed milliseconds become whole minutes, floored at 1: 150000 ms
                            // shows "2 min", and 30000 ms would give 0, so it shows "1 min".
                            append(" \u00b7 hace ${((st.at - it) / 60000).coerceAtLeast(1L)} min")
                        }
                    } else {
                        // Any kind other than "mem" is shown as disk; with no `disk` nothing is
                        // appended and the line is empty.
                        a.disk?.let {
                            append("Disco ${Resources.pct(it.usedRatio * 100)} \u00b7 ${Resources.diskLine(it)}")
                        }
                    }
                },
                Modifier.padding(start = 26.dp),
                style = T.meta,
            )
        }
        Spacer(Modifier.height(6.dp))
        ActionsRow(
            Modifier.padding(start = 26.dp),
            { ServerResourcesButton(state, s) },
        ) {
            AlertActions(canInterrupt, state, session, a, agentId)
        }
    }
}

private fun quotaTick(tickDelegate: MutableState<Long>): Long = tickDelegate.value

private fun setQuotaTick(tickDelegate: MutableState<Long>, value: Long) {
    tickDelegate.value = value
}

// Maps a sample time onto the sparkline's x axis: the window ends at `end`
// on the right edge, clamped to [0, w].
private fun sparklineX(w: Float, end: Long, window: Long, at: Long): Float =
    (w * (1f - (end - at).toFloat() / window)).coerceIn(0f, w)

// Maps a percentage onto the sparkline's y axis, 0% at the bottom.
private fun sparklineY(h: Float, v: Double): Float =
    h - h * (v / 100).coerceIn(0.0, 1.0).toFloat()

// Watches the server's stats while the section is shown.
private fun resourcesSectionEffect(
    state: AppState,
    s: ServerState,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // Turns watching on each time the section enters composition; the dispose below turns it off
    // again, so every start is matched by a stop for the same server.
    state.watchStats(s, true)
    return effect.onDispose { state.watchStats(s, false) }
}

// Local time zone offset at `t`, in minutes.
private fun quotaOffsetMinutes(t: Long): Int = TimeZone.getDefault().getOffset(t) / 60000

private fun SemanticsPropertyReceiver.quotaDescription(
    q: Quota,
    v: QuotaView,
) {
    contentDescription = agentLabel(q.agent) + ": " + v.text
}

private fun SemanticsPropertyReceiver.meterDescription(
    label: String,
    pct: Double,
    detail: String,
) {
    contentDescription = label + " " + Resources.pct(pct) + ", " + detail
}

@Composable
fun KillSheet(state: AppState) {
    // With no pending request the sheet is not drawn at all.
    val killAsk = state.killAsk ?: return
    val target = killAsk.first
    val sig = killAsk.second
    // Keyed on state, so recompositions reuse one lambda. Closing clears the note too, so it does
    // not show on the next request.
    val close = remember(state) {
        {
            state.killAsk = null
            state.killNote = null
        }
    }
    // Only the "KILL" signal counts as forced; any other name gets the plain terminate title.
    val force = sig == "KILL"
    // Whether the server's elevated grant is still active.
    val server = state.serverOf(target.agentId)
    // An unknown server or no grant falls back to 0, which always reads as expired.
    val elevated = (server?.elevatedUntil ?: 0L) > System.currentTimeMillis()
    Sheet(
        title = if (force) "¿Forzar?" else "Terminar " + target.proc.label,
        onClose = close,
        width = 480.dp,
        verb = { KillSheetButtons(force, close, state, target, sig) },
        body = { KillSheetBody(force, target, state, elevated) },
    )
}

@Composable
fun ProcsSheet(
    state: AppState,
    s: Session,
) {
    // Closing clears procsFor, which hides this sheet.
    val close = remember(state) { { state.procsFor = null } }
    val server = state.serverOf(s.agentId)
    val g = state.statsOf(s)
    Sheet(
        title = "Procesos",
        onClose = close,
        width = 600.dp,
        verb = { ProcsSheetButtons(server, close, state) },
        body = { ProcsSheetBody(s, g, state) },
    )
}

/** Botones del sheet de kill (slot `actions`): Cancelar (o Dejarlo en force) + la acción destructiva. */
@Composable
private fun RowScope.KillSheetButtons(force: Boolean, close: () -> Unit, state: AppState, t: KillTarget, sig: String) {
    Btn(if (force) "Dejarlo" else "Cancelar", close, BtnKind.Secondary, key = "⎋")
    // The previous kill note is cleared before the signal is sent, so a stale error from an
    // earlier attempt is not shown once this one starts.
    Btn(if (force) "Forzar" else "Terminar", { state.killNote = null; state.signal(t, sig) }, BtnKind.DestructiveFilled)
}

/** Cuerpo del sheet de kill: texto de confirmación (normal o force), servidor y grupo, el aviso
 *  de Touch ID si todavía no está desbloqueado y la nota de error. */
@Composable
private fun ColumnScope.KillSheetBody(force: Boolean, t: KillTarget, state: AppState, unlocked: Boolean) {
    // Force mode shows only the process text; normal mode also names the group.
    Text(
        if (force) Resources.forceText(t.proc) else Resources.confirmText(t.group, t.proc, ::agentLabel),
        style = T.body.copy(color = C.text2),
    )
    Text(
        "${t.server} · ${state.groupTitle(t.agentId, t.group)}",
        style = T.meta,
    )
    // The Touch ID notice appears only while not yet unlocked.
    if (!unlocked) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ico(Icons.lock, C.muted, 12.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                "Te va a pedir Touch ID (o la aprobación del iPhone), como abrir una terminal.",
                style = T.caption,
            )
        }
    }
    // En force no se repite la nota si es el mismo texto que ya muestra el sheet.
    val note = state.killNote?.takeUnless { force && it == Resources.forceText(t.proc) }
    if (note != null) Text(note, style = T.callout.copy(color = C.coral))
}

/** Botones del sheet de procesos: ir al servidor completo (si hay uno) y cerrar. */
@Composable
private fun RowScope.ProcsSheetButtons(server: ServerState?, close: () -> Unit, state: AppState) {
    if (server != null) {
        // The sheet is closed first, then the server view opens.
        Btn("Ver todo ${server.saved.name}", { close(); state.showServer(server) }, BtnKind.Ghost)
    }
    // The weighted spacer keeps "Listo" at the far end whether or not the server button is
    // present.
    Spacer(Modifier.weight(1f))
    Btn("Listo", close, BtnKind.Secondary, key = "⎋")
}

// Body of the processes sheet: session line, group summary and the heaviest child processes.
@Composable
private fun ColumnScope.ProcsSheetBody(s: Session, g: ResGroup?, state: AppState) {
    Text(
        listOfNotNull(s.name ?: s.title, s.server).joinToString(" · "),
        style = T.meta, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
    )
    // A null group means the session isn't running, so only the notice is shown and the summary
    // and list are skipped.
    if (g == null) {
        Text("Esta sesión no está corriendo: no tiene procesos.", style = T.callout)
        return
    }
    Text(
        "${Resources.headerLine(g)} · ${plural(g.procs, "proceso", "procesos")}",
        style = T.body.copy(color = C.text2),
    )
    Column {
        g.top.forEach { p ->
            HRule()
            ProcRow(state, s.agentId, g, p)
        }
        // A closing rule bounds the last row, or an empty list.
        HRule()
    }
    // The caption depends on whether any child rows were listed.
    Text(
        if (g.top.isEmpty()) "${agentLabel(g.agent)} no tiene procesos hijos que pesen."
        else "Los más pesados, sin ${agentLabel(g.agent)}: para frenarlo usá Interrumpir.",
        style = T.caption,
    )
}

/** Draws the sparkline: a baseline, an optional dashed threshold line, the filled area and the line itself. */
private fun DrawScope.sparklineCanvas(threshold: Double?, points: List<Pair<Long, Double>>, color: Color, end: Long, window: Long) {
    val w = size.width
    val h = size.height
    // Maps the window start to 0 and `end` to `w`; with end=1000, window=100 and at=950, x is
    // w*0.5.
    fun x(at: Long): Float = w * ((at - (end - window)).toFloat() / window.toFloat())
    // Values are expected in 0..1, 0 at the bottom; with h=40, v=0.25 gives y=30.
    fun y(v: Double): Float = h - h * v.toFloat()
    // Offsetting by half the 1px stroke keeps the baseline fully inside the canvas.
    drawLine(
        color = C.border,
        start = Offset(0f, h - 0.5f),
        end = Offset(w, h - 0.5f),
        strokeWidth = 1f,
    )
    if (threshold != null) {
        drawLine(
            color = C.faint,
            start = Offset(0f, y(threshold)),
            end = Offset(w, y(threshold)),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
        )
    }
    // Only points inside the visible time window, oldest first.
    val pts = points.filter { it.first >= end - window }.sortedBy { it.first }
    // A single point cannot form a line, so only the baseline and threshold appear.
    if (pts.size < 2) return
    val line = Path().apply {
        pts.forEachIndexed { i, (at, v) ->
            if (i == 0) moveTo(x(at), y(v)) else lineTo(x(at), y(v))
        }
    }
    // The line closed down to the bottom edge, used for the translucent fill.
    val area = Path().apply {
        addPath(line)
        // Dropping to the bottom under the last and first points keeps the fill within the data's
        // time range.
        lineTo(x(pts.last().first), h)
        lineTo(x(pts.first().first), h)
        close()
    }
    // The fill goes first so the stroke is painted over it.
    drawPath(area, color.copy(alpha = 0.1f))
    drawPath(line, color, style = Stroke(
        width = 2.dp.toPx(),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    ))
}

/** Accent stripe along the left edge of a resource card. */
private fun DrawScope.drawAlertAccent() {
    drawRect(C.coral, Offset.Zero, Size(3.dp.toPx(), size.height))
}

@Composable
private fun ServerResourcesButton(state: AppState, s: ServerState) {
    Btn("Ver procesos", { state.showServer(s) }, BtnKind.Ghost, BtnSize.Sm)
}

@Composable
private fun AlertActions(canInterrupt: Boolean, state: AppState, session: Session?, a: ResAlert, agentId: String) {
    if (canInterrupt) {
        // Callers must pass a non-null session whenever canInterrupt is true, or the click throws.
        Btn("Interrumpir", { state.interrupt(session!!) }, BtnKind.Secondary, BtnSize.Sm, "⌘.", KbdTone.Muted)
        Spacer(Modifier.width(8.dp))
    }
    val g = a.group
    val p = a.proc
    if (g != null && p != null && state.canKill(g)) {
        Btn("Terminar " + p.label, { state.askKill(agentId, g, p) }, BtnKind.Destructive, BtnSize.Sm)
    }
}

/** Fila de acciones: el nombre a la izquierda y los botones a la
 *  derecha. Medimos: si no queda sitio para una sola fila, el
 *  nombre se queda con todo el ancho y los botones bajan a su
 *  renglón. */
internal val ActionsRowMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    // Buttons are measured first at their own size; the name gets what is left.
    val actions = measurables[1].measure(loose)
    // The name's full intrinsic width plus the buttons plus a 12 dp gap. Name 200, buttons 120,
    // gap 12 gives 332, which fits in 400 but not in 300.
    val needed = measurables[0].maxIntrinsicWidth(actions.height) + actions.width +
        12.dp.roundToPx()
    val oneLine = needed <= constraints.maxWidth
    // En una línea: el nombre solo usa el ancho libre; en dos: todo el ancho.
    val nameMeasured = measurables[0].measure(
        if (oneLine) {
            // Clamped at zero so wide buttons never yield a negative max width.
            loose.copy(maxWidth = (constraints.maxWidth - actions.width).coerceAtLeast(0))
        } else {
            loose
        },
    )
    val gap = 4.dp.roundToPx()
    val height = if (oneLine) {
        maxOf(nameMeasured.height, actions.height)
    } else {
        nameMeasured.height + gap + actions.height
    }
    // Always reports the full max width, whatever the content needs.
    layout(constraints.maxWidth, height) {
        if (oneLine) {
            nameMeasured.place(0, (height - nameMeasured.height) / 2)
            actions.place(
                constraints.maxWidth - actions.width,
                (height - actions.height) / 2,
            )
        } else {
            nameMeasured.place(0, 0)
            actions.place(constraints.maxWidth - actions.width, nameMeasured.height + gap)
        }
    }
}

/** Fila de acciones medida con [ActionsRowMeasurePolicy]: el nombre y los botones en una fila, o
 *  los botones debajo cuando no entran. */
@Composable
fun ActionsRow(modifier: Modifier, name: @Composable () -> Unit, actions: @Composable () -> Unit) {
    Layout({ name(); Row(verticalAlignment = Alignment.CenterVertically) { actions() } }, modifier, ActionsRowMeasurePolicy)
}
