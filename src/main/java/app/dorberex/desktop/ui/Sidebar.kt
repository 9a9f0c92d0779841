/*
 * Draws the app's left sidebar from an AppState, either as the full list or as a narrow icon rail,
 * picked by the rail flag. Both layouts read the same inputs: the prefs, the org view, the org's
 * servers and sessions, and the pending counts. Every click goes back into the state, through
 * updatePrefs with a UiPrefs copy, through state.run with an Action, or through a direct state
 * call. prefs.view and prefs.servers hold the chosen session view and the server filter, and
 * sidebarRail is flipped by the title-row button and by the rail's org button. The org picker
 * keeps its open flag in a remembered MutableState, and each menu helper clears that flag before
 * it acts.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.ColumnScope
import kotlin.Triple
import java.util.Locale

import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.TouchText
import app.dorberex.desktop.UiPrefs
import app.dorberex.desktop.viewCounts
import app.dorberex.protocol.Membership
import app.dorberex.protocol.Resources
import app.dorberex.protocol.SeSupport
import app.dorberex.protocol.Team
import app.dorberex.protocol.plural

/**
 * The left sidebar, shown as a full list or as a collapsed [rail].
 */
@Composable
fun Sidebar(
    state: AppState,
    rail: Boolean,
    modifier: Modifier,
) {
    // The title row keeps its fixed height, and the weighted Box takes all remaining height so the
    // panel fills the rest of the column.
    Column(modifier.background(C.panel)) {
        SidebarTitleRow(rail, state)
        Box(Modifier.weight(1f).fillMaxSize()) { SidebarPanel(state, rail) }
    }
}

/**
 * The sidebar's title row: the traffic lights at the start and, unless
 * [rail], a button at the end that hides the sidebar (⌃⌘S).
 */
@Composable
private fun SidebarTitleRow(rail: Boolean, state: AppState) {
    Row(
        Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FakeLights()
        // The weighted spacer pushes the hide button to the far end of the row, after the lights.
        Spacer(Modifier.weight(1f))
        // In rail mode no hide button is drawn; there the rail's org button unfolds the sidebar
        // again.
        if (!rail) {
            IconBtn(
                Icons.panelLeft,
                "Ocultar barra lateral",
                {
                    // The sidebar folds to its rail, as ⌃⌘S does; copy keeps every other pref as it
                    // was.
                    state.updatePrefs { it.copy(sidebarRail = true) }
                },
                "\u2303\u2318S",
            )
        }
        Spacer(Modifier.width(8.dp))
    }
}

/** A count badge in the default tone. */
@Composable
private fun plainBadge(count: Int) {
    CountBadge(count)
}

/** Selects the option [v] by storing its key in the prefs. */
private fun withSelected(s: UiPrefs, v: Triple<String, *, *>): UiPrefs = s.copy(view = v.first)

/** A count badge in the amber tone. */
@Composable
private fun amberBadge(count: Int) {
    CountBadge(count, Tone.Amber)
}

/** The org picker's open flag. */
private fun orgPickerIsOpen(open: MutableState<Boolean>) = open.value

/**
 * Used as the org picker's dismiss callback, so a click outside the menu writes false and closes
 * it.
 */
private fun setOrgPickerOpen(
    open: MutableState<Boolean>,
    value: Boolean,
) {
    open.value = value
}

/**
 * One icon button in the rail, wrapped in a [Tip] that shows [tip] and [key].
 * [dot], when set, is handed to the button body.
 */
@Composable
private fun RailBtn(
    tip: String,
    key: String?,
    selected: Boolean,
    dot: Color? = null,
    onClick: () -> Unit,
    body: @Composable () -> Unit,
) = Tip(tip, key) { RailBtnContent(onClick, tip, selected, body, dot) }

/** A server's display label: its saved name, else the raw address. */
private fun serverLabel(
    state: AppState,
    addr: String,
): String = state.serverOf(addr)?.saved?.name ?: addr

// Panel lateral: riel compacto o selector de org, filtros de sesiones, servidores y equipo.
@Composable
private fun SidebarPanel(state: AppState, rail: Boolean) {
  // Every input is read once per recomposition. counts maps a view key ("all", "working", …) to
  // its session count. The lambda turns an agent id into that org server's saved name, or gives
  // back the id itself when no server matches.
  val sessions = state.orgSessions()
  val me = state.orgView?.sub
  val p = state.prefs
  val shells = state.orgShells()
  val counts = viewCounts(sessions, shells, p.unfiltered(), me, { a ->
    state.orgServers().firstOrNull { it.saved.agentId == a }?.saved?.name ?: a
  }, state.tombstones)
  // With no servers the view rows get a null count, so they show no number at all instead of
  // zeros.
  val noServers = state.orgServers().isEmpty()
  // The size of the "now" needs list drives the badge in the full list and the coral dot in the
  // rail.
  val needs = state.now().needs.size
  // Remembered so the same requester stays attached to the focus Box across recompositions.
  val focus = remember { FocusRequester() }
  // Cuando se pide foco en el sidebar, lo toma y activa el modo teclado.
  LaunchedEffect(state.sidebarFocus) {
    // The effect runs again each time sidebarFocus changes, and it acts only on positive values.
    // In rail mode the focus Box is not composed, so requestFocus fails. runCatching drops that
    // failure, and because the flag is set after the call, KeyboardMode stays off in that case.
    if (state.sidebarFocus > 0) runCatching { focus.requestFocus(); KeyboardMode.on = true }
  }
  Column(Modifier.fillMaxSize()) {
    HRule()

    if (rail) {
      // The rail gets the pending-needs count and the "all" view count, with 0 when that key is
      // absent.
      Rail(state, needs, counts["all"] ?: 0)
    } else {
      // Selector de org.
      OrgPicker(state)
      Spacer(Modifier.height(8.dp))
      // El foco del sidebar vive acá.
      Box(Modifier.focusRequester(focus)) {
        // Ahora: lo que pide atención.
        SideRow(
          Icons.now, "Ahora", selected = false, onClick = { state.run(Action.Now) },
          badge = if (needs > 0) {
            { plainBadge(needs) }
          } else null,
          hint = "Ahora" to "⌘1", place = state.shown == null,
        )
      }
      // El mapa de encargos de la organización, en su pestaña.
      SideRow(Icons.mapa, "Mapa", selected = false, onClick = { state.showMapa() }, place = state.shown?.key == "mapa")
      Spacer(Modifier.height(8.dp))
      // Only this middle column scrolls. Its weight keeps the team and help rows below it fixed at
      // the bottom of the panel.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        SideLabel("Sesiones")
        // Each view is (prefs key, label, icon), and the key is what gets stored in prefs.view.
        // The list index gives the shortcut number, so "all" is ⌥⌘1 and "shells" is ⌥⌘4. The rail
        // repeats this list in the same order so the shortcuts line up.
        listOf(
          Triple("all", "Todas", Icons.all),
          Triple("working", "Trabajando", Icons.working),
          Triple("pinned", "Fijadas", Icons.star),
          Triple("shells", "Shells", Icons.shell),
        ).forEachIndexed { i, v ->
          SideRow(
            v.third, v.second, selected = p.view == v.first,
            onClick = { state.updatePrefs { withSelected(it, v) } },
            count = if (!noServers) counts[v.first] ?: 0 else null,
            hint = v.second to "⌥⌘${i + 1}",
          )
        }

        Spacer(Modifier.height(8.dp))
        // Section header: the "Servidores" title takes the spare width, and the plus button opens
        // pairing at the end.
        Row(Modifier.fillMaxWidth().height(24.dp).padding(start = 12.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
          SectionTitle("Servidores", modifier = Modifier.weight(1f))
          // Agregar servidor: abre el pareo.
          IconBtn(Icons.plus, "Agregar servidor…", onClick = { state.setPairOpen(true) }, size = 22.dp)
        }
        // A row's count covers all org sessions whose agentId is that server's, whatever filter is
        // on.
        state.orgServers().forEach { s ->
          ServerRow(state, s, sessions.count { it.agentId == s.saved.agentId })
        }
        OpenPreviewsSection(state)
      }

      // Equipo: sólo con org.
      state.orgView?.let { v ->
        val pending = app.dorberex.protocol.Team.pending(v)
        HRule(); Spacer(Modifier.height(4.dp))
        // The badge and the detailed hint appear only when Team.pending is positive. The hint
        // joins the device-request part and the accepted-invite part with " · ", and takeIf plus
        // listOfNotNull drop any part whose count is zero. With nothing pending the hint is just
        // "Equipo".
        SideRow(
          Icons.people, "Equipo", selected = false, onClick = { state.run(Action.Team) },
          minHeight = 32.dp, badge = if (pending > 0) { { amberBadge(pending) } } else null,
          hint = (if (pending > 0) listOfNotNull(
            v.deviceRequests.size.takeIf { it > 0 }?.let { plural(it, "dispositivo espera aprobación", "dispositivos esperan aprobación") },
            v.invites.count { it.accepted != null }.takeIf { it > 0 }?.let { plural(it, "invitación aceptada", "invitaciones aceptadas") },
          ).joinToString(" · ") else "Equipo") to "⇧⌘E",
        )
        // Ayuda: sólo si está habilitada.
        if (state.helpShown) {
          // Help appears only inside the org block, so it needs both an org view and helpShown.
          SideRow(
            Icons.help, "Ayuda", selected = false, onClick = { state.openHelp() },
            minHeight = 32.dp, hint = "Preguntale a la ayuda de Dorberex" to null,
          )
        }
        Spacer(Modifier.height(6.dp))
      }
    }
  }
}

/**
 * A 24dp section heading inset 12dp from the start, used for the "Sesiones" label.
 */
@Composable
private fun SideLabel(text: String) = Box(
    Modifier.fillMaxWidth().height(24.dp).padding(start = 12.dp),
    contentAlignment = Alignment.CenterStart,
) { SectionTitle(text) }

/**
 * A sidebar row shared by the view, nav and server lists. hint holds the tooltip text and an
 * optional shortcut, and the row is wrapped in a Tip only when hint is given.
 */
@Composable
fun SideRow(
    icon: ImageVector?, label: String, selected: Boolean, onClick: () -> Unit,
    count: Int? = null, badge: (@Composable () -> Unit)? = null,
    lead: (@Composable () -> Unit)? = null,
    muted: Boolean = false,
    onDouble: (() -> Unit)? = null,
    minHeight: Dp = Sz.sideRow,
    hint: Pair<String, String?>? = null,
    place: Boolean = false,
) {
    // on is true for either the selected filter or the current place. It lights up the icon and
    // text, while place alone adds the green marker and the semibold weight.
    val on = selected || place
    // The row is built as a lambda so the same content can be drawn with or without the Tip
    // wrapper.
    val row = @Composable {
        SideRowContent(minHeight, place, onClick, onDouble, label, selected, muted, on, badge, count, lead, icon)
    }
    if (hint != null) Tip(hint.first, hint.second) { row() } else row()
}

/** Selector de organización, con aviso de pendientes en otras orgs. */
@Composable
private fun OrgPicker(state: AppState) {
    // The flag lives in a MutableState so the local delegate and the menu helpers, which get the
    // state object itself, write the same value.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val cur = state.orgView
    // Name fallback: the org view's name, then the membership whose org matches currentOrg, then
    // "Personal".
    val curName = cur?.name ?: state.memberships.find { it.org == state.currentOrg }?.name ?: "Personal"

    // elsewhere maps an org id to its pending count in orgs other than this one.
    val elsewhere = state.pendingElsewhere()
    Box(Modifier.padding(horizontal = 6.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
        // For {x=1, y=3} the summary is "1 pendiente en x · 3 pendientes en y". An empty map gives
        // "", which keeps the row at 36dp; any entry makes it 44dp to fit the second line.
        val summary = elsewhere.entries.joinToString(" · ") { (cid, n) ->
            if (n == 1) "1 pendiente en ${cid}" else "$n pendientes en ${cid}"
        }
        Row(
            Modifier.fillMaxWidth().height(if (summary.isEmpty()) 36.dp else 44.dp)
                .click({ open = true }, label = "Organización: $curName" + if (summary.isEmpty()) "" else ". $summary")
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no current org the personal space is shown, so the brand mark stands in for an
            // org initial.
            if (state.currentOrg == null) BrandMark(20.dp) else OrgInitial(curName, 20.dp)
            Spacer(Modifier.width(10.dp))
            // fill = false lets the column shrink to its text, so the chevron sits right after the
            // name instead of at the far edge.
            Column(Modifier.weight(1f, fill = false)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(curName, Modifier.weight(1f, fill = false), style = T.body.copy(fontWeight = FontWeight(600)),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.width(6.dp)); Ico(Icons.chevronDown, C.muted, 12.dp)
                }
                if (summary.isNotEmpty()) {
                    Text(summary, style = T.caption.copy(color = C.coral),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        // The menu reads the shared flag, and dismissing it writes false through the helper.
        DropdownMenu(orgPickerIsOpen(openState), { setOrgPickerOpen(openState, false) }, modifier = Modifier.background(C.raised)) {
            Text("Mis organizaciones", style = T.caption, color = C.muted,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            OrgPickerMenu(state, elsewhere, openState)
            // Sorted by count, highest first, so the org with the most pending items heads the
            // list.
            val pendientes = elsewhere.entries.sortedByDescending { it.value }
            if (pendientes.isNotEmpty()) {
                HorizontalDivider(color = C.border)
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Text("Pendientes en otras orgs", style = T.caption, color = C.coral, modifier = Modifier.weight(1f))
                    // The total sums every org's count and switches to the singular form only for
                    // exactly 1.
                    Text(if (elsewhere.values.sum() == 1) "1 total" else "${elsewhere.values.sum()} total",
                        style = T.caption, color = C.muted)
                }
                pendientes.forEach { (cid, n) ->
                    DropdownMenuItem(text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OrgInitial(cid, 18.dp); Spacer(Modifier.width(8.dp))
                            Text(cid, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false)
                            Text(if (n == 1) "1 pendiente" else "$n pendientes", style = T.caption, color = C.coral)
                        }
                    }, onClick = { open = false; state.switchOrg(cid) })
                }
            }
        }
    }
}

/**
 * Iniciales de rail desde el nombre: primera letra del primer segmento más la del segundo
 * (sin ceros a la izquierda si es numérico); sin segundo segmento, las dos primeras letras.
 */
fun railInitials(name: String, all: List<String>): String {
    // Splits on '-', '_', space and '.', dropping empty pieces, so "a--b" yields ["a", "b"].
    val segs = name.split('-', '_', ' ', '.').filter { it.isNotEmpty() }
    // A numeric second segment loses its leading zeros: "01" gives "1", and "000" trims to "" and
    // then falls back to "0".
    val second = segs.getOrNull(1)?.let { s ->
        if (s[0].isDigit()) s.trimStart('0').ifEmpty { "0" }.take(1) else s.take(1)
    }
    // "web-01" gives "w1" and then "W1". "api_server" gives "AS". "db", with no second segment,
    // gives "DB". An empty name gives "".
    val base = if (second != null) "${segs[0][0]}$second" else name.take(2)
    return base.uppercase(Locale.ROOT)
}

// The rail composable: org button, "now" button, view filters and server toggles,
// with the team and help entries pushed to the bottom in org context.
@Composable
private fun Rail(state: AppState, needs: Int, all: Int) {
    val p = state.prefs
    Column(
        Modifier.fillMaxSize().padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unlike the picker, this does not look the name up in memberships and falls back straight
        // to "Personal".
        val org = state.orgView?.name ?: "Personal"
        // Any pending work in another org puts a coral dot on the org button.
        val pendingElsewhere = state.pendingElsewhere().isNotEmpty()
        // The org picker lives in the full sidebar, so the org button unfolds it.
        RailBtn(tip = org,
            key = null,
            selected = false,
            dot = if (pendingElsewhere) C.coral else null,
            onClick = { state.updatePrefs { it.copy(sidebarRail = false) } }) {
            railOrgBadge(state, org)
        }
        Spacer(Modifier.height(6.dp))
        // "Now" counts as selected when no tab is shown, which matches the place marker in the
        // full list.
        RailBtn(tip = "Ahora",
            key = "\u23181",
            selected = state.shown == null,
            dot = if (needs > 0) C.coral else null,
            onClick = { state.run(Action.Now) }) { railHomeIcon(state) }
        Spacer(Modifier.height(6.dp))
        // Same four views in the same order as the full list, so ⌥⌘1–4 map to the same views.
        for ((i, viewInfo) in listOf(
            Triple("all", "Todas", Icons.all), Triple("working", "Trabajando", Icons.working),
            Triple("pinned", "Fijadas", Icons.star), Triple("shells", "Shells", Icons.shell),
        ).withIndex()) {
            // Destructuring takes the prefs key and the tooltip label; the icon is read later from
            // the triple.
            val (vid, tip) = viewInfo
            RailBtn(tip = tip, key = "\u2325\u2318${i + 1}", selected = p.view == vid, onClick = { state.updatePrefs { selectView(viewInfo, it) } }) {
                railViewIcon(viewInfo, p)
            }
        }
        Spacer(Modifier.height(6.dp))
        HRule(modifier = Modifier.width(32.dp))
        Spacer(Modifier.height(6.dp))
        for (s in state.orgServers()) {
            // A server counts as on when its agentId is in prefs.servers, and a click flips that
            // through toggleServer.
            val on = s.saved.agentId in p.servers
            RailBtn(tip = s.saved.name,
                key = null,
                selected = on,
                onClick = {
                    state.updatePrefs { toggleServer(on, s, it) }
                }) {
                RailServerBadge(s, state)
            }
        }
        // Push the help entries to the bottom. Equipo only in org context.
        Spacer(Modifier.weight(1f))
        // Team and help entries need an org view, so the personal space shows neither.
        val tv = state.orgView
        if (tv != null) {
            val pending = Team.pending(tv)
            // An amber dot marks pending team items, the same count that drives the amber badge in
            // the full list.
            RailBtn(tip = "Equipo", key = "\u21e7\u2318E", selected = false, dot = if (pending > 0) C.amber else null,
                onClick = { state.run(Action.Team) }) {
                peopleIcon()
            }
            if (state.helpShown) {
                RailBtn(tip = "Ayuda", key = null, selected = false, onClick = { state.openHelp() }) {
                    helpIcon()
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Content of a single sidebar row: the place marker bar, the clickable area,
// and the leading icon, label and badge or count.
@Composable private fun SideRowContent(
    height: Dp, place: Boolean, onClick: () -> Unit, onDouble: (() -> Unit)?,
    label: String, selected: Boolean, muted: Boolean, on: Boolean,
    badge: @Composable (() -> Unit)?, count: Int?, lead: @Composable (() -> Unit)?, icon: ImageVector?,
) {
    // The Box layers the place marker under the row, at the row's start edge.
    Box(Modifier.fillMaxWidth().height(height)) {
        // The marker is a 2dp-wide full-height pill inset 7dp top and bottom, drawn only for the
        // current place.
        if (place) Box(
            Modifier.padding(start = 2.dp, top = 7.dp, bottom = 7.dp).width(2.dp).fillMaxHeight()
                .background(C.green, R.full),
        )
        // The 6dp padding comes before click, so the clickable highlight is inset from the panel
        // edges. The padding after click insets only the content inside it.
        Row(
            Modifier.fillMaxWidth().height(height).padding(horizontal = 6.dp)
                .click(onClick, onDouble, label = label, selected = selected)
                .padding(start = 8.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 16dp slot keeps every label aligned, whether the row has a lead composable,
            // an icon or neither. lead takes precedence over icon.
            Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) {
                if (lead != null) lead()
                else if (icon != null) Ico(icon, color = if (on) C.text else C.muted, size = 16.dp)
            }
            Spacer(Modifier.width(10.dp))
            // muted wins over on for the colour. For the weight, place wins over selected, which
            // wins over normal.
            Text(label, style = T.body.copy(
                color = if (muted) C.muted else if (on) C.text else C.text2,
                fontWeight = if (place) FontWeight.SemiBold else if (selected) FontWeight.Medium else FontWeight.Normal),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // A badge replaces the count. The count is right-aligned in at least 20dp so numbers
            // of different widths line up.
            if (badge != null) badge()
            else if (count != null) Text("$count", style = T.meta, textAlign = TextAlign.End,
                maxLines = 1, modifier = Modifier.widthIn(min = 20.dp))
        }
    }
}

/** Añade/quita un servidor del filtro de servidores. */
private fun serverRowPrefs(on: Boolean, s: ServerState, p: UiPrefs): UiPrefs =
  p.copy(servers = if (on) p.servers - s.saved.agentId else p.servers + s.saved.agentId)

/** Menú contextual de una fila de servidor. */
private fun serverRowMenu(on: Boolean, s: ServerState, state: AppState, toggle: () -> Unit) = listOfNotNull(
  ContextMenuItem("Mostrar servidor") { state.showServer(s, true) },
  ContextMenuItem("Nueva shell") { state.newShell(s) }.takeIf { s.online },
  // Abre el explorador de ese servidor.
  ContextMenuItem("Archivos") { state.openFiles(s.saved.agentId, "~") }.takeIf { s.online },
  ContextMenuItem(if (on) "Quitar el filtro" else "Filtrar por este servidor") { toggle() },
  ContextMenuItem("Desbloquear ${s.saved.name}") { state.requestAccess(s) }.takeIf {
    // Unlock is offered only while the elevation time has passed. The touch item below uses the
    // opposite test, so an online server never shows both. Both read the clock when the menu is
    // built.
    s.online && s.elevatedUntil < System.currentTimeMillis()
  },
  TouchText.button(state.touchSupport(), s.touch)
    ?.takeIf { s.online && s.elevatedUntil >= System.currentTimeMillis() }
    ?.let { label ->
      ContextMenuItem(label) { state.requestAccess(s) }
    },
  ContextMenuItem("Reintentar conexión") { state.connect(s) }.takeIf { !s.online },
  ContextMenuItem("Copiar nombre") { copy(s.saved.name) },
  ContextMenuItem("Olvidar servidor…") { state.forgetServer(s) },
)

/**
 * A down server has its count hidden, its row muted, and its status as the tooltip hint. Otherwise
 * the hint is the touch line, shown only when touch support is Ready.
 */
@Composable private fun serverRowBody(
  s: ServerState, down: Boolean, count: Int, on: Boolean, toggle: () -> Unit, state: AppState,
) {
  Tip(s.saved.name, hint = if (down) s.status else TouchText.line(state.touchSupport(), s.touch, s.saved.name).takeIf { state.touchSupport() == SeSupport.Ready }) {
  // The resource chip shows only when stats exist, Resources.chip gives a non-null result for
  // them, the server is up and statsMissing is false.
  SideRow(null, s.saved.name, on, toggle,
    count = if (down) null else count,
    badge = s.stats?.let { Resources.chip(it) }?.takeIf { !down && !s.statsMissing }?.let { { ResChip(s) } },
    lead = { ServerMark(s) },
    muted = down,
    // Doble clic: mostrar el servidor.
    onDouble = remember(state, s) { { state.showServer(s, true) } })
  }
}

/**
 * Formats an entry as the org id, a colon, and the plural phrase for its count.
 */
private fun orgPickerLabel(it: Map.Entry<String, Int>): CharSequence = "${it.key}: ${plural(it.value, "te necesita", "te necesitan")}"

/** A server row: its filter toggle on click, the server page on double click, its menu on right click. */
@Composable
private fun ServerRow(state: AppState, s: ServerState, count: Int) {
  val on = s.saved.agentId in state.prefs.servers
  // Keyed on on as well: the lambda captures on to pick add or remove, so a stale lambda would
  // toggle the wrong way.
  val toggle = remember(state, on, s) { { state.updatePrefs { serverRowPrefs(on, s, it) } } }
  // The menu list is built when the context menu opens, so online and elevation state are read at
  // that moment.
  ContextMenuArea({ serverRowMenu(on, s, state, toggle) }) { serverRowBody(s, s.down(), count, on, toggle, state) }
}

/** One membership row in the org picker: initial, name (or pending hint), current-org check and count badge. */
@Composable
private fun MemberRow(m: Membership, state: AppState, count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OrgInitial(m.name, 16.dp)
        Spacer(Modifier.width(8.dp))
        // Non-members get the waiting-for-approval suffix in muted colour, and OrgPickerMenu also
        // disables their item.
        Text(
            text = if (m.member) m.name else "${m.name} · esperando aprobación",
            modifier = Modifier.weight(1f, fill = false),
            style = T.body.copy(color = if (m.member) C.text else C.muted),
        )
        if (m.org == state.currentOrg) { Spacer(Modifier.width(8.dp)); Ico(Icons.check, C.text2, 12.dp) }
        if (count > 0) { Spacer(Modifier.width(8.dp)); CountBadge(count) }
    }
}

/**
 * Closes the picker and clears any preview before switching, so no preview carries over to the new
 * org.
 */
private fun onMemberClick(state: AppState, m: Membership, openDelegate: MutableState<Boolean>) {
    openDelegate.value = false
    state.setPreview(null)
    state.switchOrg(m.org)
}

/**
 * Closes the picker before starting sign-in.
 */
private fun onSignInClick(state: AppState, openDelegate: MutableState<Boolean>) {
    openDelegate.value = false
    state.signInFirst()
}

/** The signed-in account line shown in the picker. */
@Composable
private fun AccountLabel(e: String) {
    Text(e, style = T.meta)
}

/**
 * Closes the picker before signing out.
 */
private fun onSignOutClick(state: AppState, openDelegate: MutableState<Boolean>) {
    openDelegate.value = false
    state.signOut()
}

/**
 * Menu body order: one item per membership, a divider if there were any, "new organization", then
 * the account line with sign-out, or sign-in when no account is set.
 */
@Composable
private fun ColumnScope.OrgPickerMenu(
    state: AppState,
    elsewhere: Map<String, Int>,
    open: MutableState<Boolean>,
) {
    for (m in state.memberships) {
        // An org with no entry in elsewhere gets 0, and MemberRow then shows no badge.
        val n = elsewhere[m.org] ?: 0
        DropdownMenuItem(
            text = { MemberRow(m, state, n) },
            onClick = { onMemberClick(state, m, open) },
            enabled = m.member,
        )
    }
    if (state.memberships.isNotEmpty()) HorizontalDivider(color = C.border)
    // This item does not create an org; it only closes the menu and writes a status-line message.
    DropdownMenuItem(
        text = { Text("Nueva organización", style = T.body) },
        onClick = { open.value = false; state.statusLine = "Desde el panel web: panel.example → Settings" },
    )
    // Copied to a local so the null check smart-casts for the account label.
    val googleEmail = state.googleEmail
    if (googleEmail != null) {
        // Google-signed: show the account, not "sign in".
        DropdownMenuItem(
            text = { AccountLabel(googleEmail) },
            onClick = {},
            enabled = false,
        )
        DropdownMenuItem(
            text = signOutLabel,
            onClick = { onSignOutClick(state, open) },
        )
    } else {
        DropdownMenuItem(
            text = googleSignInLabel,
            onClick = { onSignInClick(state, open) },
        )
    }
}

/** Rail leading badge: the brand mark without a current org, the org initial otherwise. */
@Composable
private fun railOrgBadge(state: AppState, org: String) {
    // Same choice as the picker row: the brand mark for the personal space, the org initial
    // otherwise.
    if (state.currentOrg == null) {
        BrandMark(20.dp)
    } else {
        OrgInitial(org, 20.dp)
    }
}

@Composable
private fun railHomeIcon(state: AppState) {
    // The icon is lit only while no tab is shown, in step with the button's selected flag.
    Ico(
        Icons.now,
        if (state.shown == null) C.text else C.muted,
    )
}

/**
 * Stores the view's key in prefs and leaves every other pref as it was; same effect as
 * withSelected.
 */
internal fun selectView(v: Triple<String, *, ImageVector>, prefs: UiPrefs) =
    prefs.copy(view = v.first)

@Composable
private fun railViewIcon(v: Triple<String, *, ImageVector>, prefs: UiPrefs) {
    // The icon is lit when prefs.view holds this view's key.
    Ico(
        v.third,
        if (prefs.view == v.first) C.text else C.muted,
    )
}

// Removes the server's agent from the shown set when on, adds it otherwise.
internal fun toggleServer(on: Boolean, s: ServerState, prefs: UiPrefs) = prefs.copy(
    servers = if (on) prefs.servers - s.saved.agentId else prefs.servers + s.saved.agentId,
)

/**
 * Badge for a server in the rail: its initials on a raised square,
 * or the offline glyph when the server is down.
 */
@Composable
private fun RailServerBadge(server: ServerState, state: AppState) {
    // A down server shows only the offline glyph, with no initials square.
    if (server.down()) {
        OfflineGlyph(size = 14.dp)
    } else {
        val name = server.saved.name
        // A 24dp raised square holds the initials from railInitials.
        Box(
            Modifier.size(24.dp).clip(R.xs).background(C.raised),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                railInitials(name, state.orgServers().map { it.saved.name }),
                style = T.meta.copy(color = C.text2, fontWeight = FontWeight(600)),
            )
        }
    }
}

@Composable
private fun RailBtnContent(
    onClick: () -> Unit,
    tip: String,
    selected: Boolean,
    content: @Composable () -> Unit,
    dot: Color?,
) {
    // Each rail button has a fixed 40×32dp click area with 2dp of spacing above and below.
    Box(
        Modifier
            .padding(vertical = 2.dp)
            .size(40.dp, 32.dp)
            .click(onClick, label = tip, selected = selected),
        contentAlignment = Alignment.Center,
    ) {
        content()
        // The outer 8dp circle is painted in the panel colour, and the 1dp padding then leaves a
        // 6dp inner circle in the dot colour. This gives a ring that separates the dot from the
        // icon under it.
        if (dot != null) {
            // 1dp panel-colour ring around the dot.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 5.dp, end = 9.dp)
                    .size(8.dp)
                    .clip(R.full)
                    .background(C.panel)
                    .padding(1.dp)
                    .clip(R.full)
                    .background(dot),
            )
        }
    }
}
