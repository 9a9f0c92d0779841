/*
 * Builds the team window, a desktop window whose segmented tabs show the organization and its
 * members, invitations, pending join requests, and the server install line, all read from
 * state.orgView and state.people. Every organization change goes through teamCall, which launches
 * on state.ui, shows any failure through a caller-supplied note setter, and reloads the org view
 * after a success. The tab lives in state.teamTab, so other code can open the window on a given
 * tab. An invitation's secret is stored locally when it is issued, and Requests sends it back with
 * org.answer when approving that invite.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.InstallTokens
import app.dorberex.desktop.Store
import app.dorberex.desktop.TeamAsk
import app.dorberex.desktop.humanTimeout
import app.dorberex.desktop.refreshOrg
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.Manage
import app.dorberex.protocol.OrgException
import app.dorberex.protocol.OrgView
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.Team
import app.dorberex.protocol.TeamPerson
import app.dorberex.protocol.text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The line that installs the server; with a token it joins the organization by itself. */
internal fun installLine(token: String?): String =
    "curl -fsSL https://downloads.example/server/install.sh | sh" + (token?.let { " -s -- --token $it" } ?: "")

/** An organization request to the hub; [note] gets the error (null as it starts). The org view is
 *  asked again after an answer. */
private fun AppState.teamCall(method: String, params: JsonObject, note: (String?) -> Unit, done: (JsonElement) -> Unit = {}) {
    // Clears the previous error right away, so an old message does not stay on screen while the
    // new request runs.
    note(null)
    // The request runs asynchronously on the ui scope, so teamCall returns before the hub answers
    // and any result arrives only through note or done.
    ui.launch {
        try {
            // done runs before refreshOrg; if done throws, the reload is skipped and that
            // exception becomes the note.
            done(orgCall(method, params))
            refreshOrg()
        } catch (e: Exception) {
            // Cancellation is rethrown so that closing the scope is not shown to the user as a
            // failed request.
            if (e is CancellationException) throw e
            // Organization errors show their own message, and RPC errors go through
            // Manage.errorText; for example, code "timeout" becomes "el servidor no contestó a
            // tiempo". Anything else goes through humanTimeout.
            note(when (e) {
                is OrgException -> e.message
                is RpcException -> Manage.errorText(e)
                else -> humanTimeout(e)
            })
        }
    }
}

/**
 * Equipo: la organización y sus miembros, las invitaciones, los pedidos de entrada que esperan a un
 * admin, y la línea para instalar un servidor nuevo (con token si sos admin). Se abre con ⇧⌘E, desde
 * la puesta a punto ("org", "invites") o desde la barra lateral.
 */
@Composable
fun TeamWindow(state: AppState) {
    // The close button and Escape both close the window only by clearing teamOpen.
    val close = { state.teamOpen = false }
    // v is read once per composition; null means no organization is selected, which disables tabs
    // and switches the body to NoOrg.
    val v = state.orgView
    Window(
        onCloseRequest = close,
        title = "Equipo" + (v?.name?.let { " \u2014 $it" } ?: ""),
        state = rememberWindowState(width = 660.dp, height = 580.dp),
        onKeyEvent = { e -> if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { close(); true } else false },
    ) {
        // Keyed on Unit, so the org view is reloaded once when the window content enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) { state.refreshOrg() }
        CompositionLocalProvider(LocalTextStyle provides T.body) {
            Column(
                Modifier.fillMaxSize().background(C.bg).padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(v?.name ?: "Sin organización", style = T.title)
                // A null tab falls back to "org", so the window opened from the sidebar starts on
                // the organization.
                val tab = state.teamTab ?: "org"
                val asks = v?.let { teamAsks(it) }.orEmpty()
                // The requests label carries the pending count only when it is positive; for
                // example, 3 gives "Pedidos · 3" and 0 gives "Pedidos". Invitations and Requests
                // are disabled while there is no organization.
                Segmented(
                    listOf(
                        "org" to "Organización", "invites" to "Invitaciones",
                        "requests" to ("Pedidos" + (v?.let { Team.pending(it) }?.takeIf { it > 0 }?.let { " · $it" } ?: "")),
                        "server" to "Servidor nuevo",
                    ),
                    tab, { state.teamTab = it },
                    disabled = if (v == null) setOf("invites", "requests") else emptySet(),
                )
                HRule()
                // "server" is checked before the null view so the install line still works without
                // an organization; any other tab with no org shows NoOrg, and an unknown tab falls
                // through to Org.
                when {
                    tab == "server" -> NewServer(state)
                    v == null -> NoOrg(state)
                    tab == "invites" -> Invites(state, v)
                    tab == "requests" -> Requests(state, v, asks)
                    else -> Org(state, v)
                }
            }
        }
    }
}

@Composable
private fun NoOrg(state: AppState) {
    Text(
        "Con una organización, el equipo comparte servidores y sesiones. Elegí una en la barra lateral" +
            (if (state.googleEmail == null) ", o entrá con Google para ver las tuyas." else "."),
        style = T.body.copy(color = C.text2),
    )
    // The sign-in button appears only while no Google email is known, matching the extra clause in
    // the text above.
    if (state.googleEmail == null) Row { Btn("Entrar con Google", { state.signInFirst() }, BtnKind.Secondary) }
}

@Composable
private fun Org(state: AppState, v: OrgView) {
    // Role codes map to Spanish words; any role not listed, including an absent one, is shown as
    // "miembro".
    val role = when (v.role) { "owner" -> "dueño"; "admin" -> "admin"; "reader" -> "lector"; else -> "miembro" }
    Text(
        "Sos $role." + (InstallTokens.owner(v)?.let { " La firmó ${state.personName(it) ?: it}." } ?: ""),
        style = T.body.copy(color = C.text2),
    )
    SectionTitle("Miembros", state.people.size)
    // Members come from state.people rather than the org view; the row whose sub matches the
    // viewer's own sub is marked "vos".
    for (p in state.people) PersonRow(p, if (p.sub == v.sub) "vos" else null)
}

@Composable
private fun PersonRow(p: TeamPerson, mark: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Ico(Icons.people, C.muted, 14.dp)
        // The label falls back from name to email to sub, so a row always has text even for a
        // person with no profile.
        Text(p.name ?: p.email ?: p.sub, Modifier.weight(1f), style = T.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The email is shown beside the label only when a name took its place, so it is never
        // printed twice.
        p.email?.takeIf { p.name != null }?.let { Text(it, style = T.meta) }
        mark?.let { Text(it, style = T.meta.copy(color = C.green)) }
    }
}

@Composable
private fun Invites(state: AppState, v: OrgView) {
    // These states are remembered only while Invites is composed, so switching tabs clears the
    // typed email, the error and the shown code.
    var email by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Each "Invitar" from the setup card is a new count, so the field takes focus every time.
    LaunchedEffect(state.teamInviteFocus) { if (state.teamInviteFocus > 0) runCatching { focus.requestFocus() } }
    // Invite trims the address and does nothing for a blank field or a non-admin. The field is
    // emptied only in the success callback, so a failed invite keeps what was typed.
    val invite = {
        val who = email.trim()
        if (who.isNotEmpty() && v.admin) state.teamCall("org.invite", buildJsonObject { put("org", v.org); put("email", who) }, { note = it }) { r ->
            // The secret stays on this computer: approving the accepted invitation needs it.
            (r as? JsonObject)?.text("secret")?.let { Store.saveInviteSecret(who, it); code = it }
            email = ""
        }
    }
    if (v.admin) {
        Text("Invitá por email: le llega el pedido y, cuando acepta, lo aprobás en Pedidos.", style = T.body.copy(color = C.text2))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing the address clears the last error.
            Field(email, { email = it; note = null }, "nombre@ejemplo.com",
                Modifier.weight(1f).clip(R.sm).background(C.surface).padding(8.dp), focus = focus, onEnter = invite)
            // The button checks for blank text, but invite itself trims, so a field of spaces
            // enables the button yet sends nothing.
            Btn("Invitar", invite, BtnKind.Primary, enabled = email.isNotBlank())
        }
    } else Text("Solo un admin de la organización invita.", style = T.callout)
    code?.let { c ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Código de la invitación:", style = T.callout)
            SelectionContainer { Text(c, style = T.code) }
            Btn("Copiar", { copy(c) }, BtnKind.Ghost, BtnSize.Sm)
        }
    }
    note?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    SectionTitle("Invitaciones", v.invites.size)
    if (v.invites.isEmpty()) Text("No hay invitaciones.", style = T.callout)
    for (i in v.invites) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(i.email ?: "sin email", Modifier.weight(1f), style = T.body)
        // An accepted invitation still needs an admin's approval in Pedidos, so it is shown in
        // amber instead of as pending.
        Text(if (i.accepted != null) "aceptó: falta aprobarla" else "esperando", style = T.meta.copy(color = if (i.accepted != null) C.amber else C.muted))
    }
}

/** Who waits for an admin: devices asking to join, and invitations already accepted. */
private fun teamAsks(v: OrgView): List<Pair<TeamAsk, String>> =
    v.deviceRequests.map { d ->
        TeamAsk("device", TeamPerson(d.text("sub") ?: d.text("device") ?: "", d.text("name"), d.text("email"))) to
            "quiere entrar desde ${d.text("device") ?: "otro dispositivo"}"
    } + v.invites.filter { it.accepted != null }.map { i ->
        TeamAsk("invite", TeamPerson(i.email ?: "", null, i.email)) to "aceptó la invitación"
    }

@Composable
private fun Requests(state: AppState, v: OrgView, asks: List<Pair<TeamAsk, String>>) {
    var note by remember { mutableStateOf<String?>(null) }
    // asks is computed by the caller from the same org view, so this list matches what teamAsks
    // builds.
    if (asks.isEmpty()) Text("Nadie espera entrar.", style = T.callout)
    for ((ask, what) in asks) {
        val p = ask.person
        val answer = { ok: Boolean ->
            state.teamCall("org.answer", buildJsonObject {
                put("org", v.org); put("kind", ask.kind); put("who", p.sub); put("ok", ok)
                // The secret is looked up by p.sub, which teamAsks set to the invite's email, the
                // same key Invites saved it under. It is attached only if this computer issued the
                // invitation.
                if (ask.kind == "invite") Store.inviteSecrets()[p.sub]?.let { put("secret", it) }
            }, { note = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(p.name ?: p.email ?: p.sub, style = T.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(what, style = T.meta)
            }
            // Non-admins see each waiting person but get no buttons, only the note below the list.
            if (v.admin) {
                Btn("Rechazar", { answer(false) }, BtnKind.Destructive, BtnSize.Sm)
                Btn("Aprobar", { answer(true) }, BtnKind.Primary, BtnSize.Sm)
            }
        }
    }
    if (asks.isNotEmpty() && !v.admin) Text("Los aprueba un admin de la organización.", style = T.callout)
    note?.let { Text(it, style = T.callout.copy(color = C.coral)) }
}

@Composable
private fun NewServer(state: AppState) {
    // Keyed on the organization id, so a new install token is requested whenever the selected
    // organization changes, including to none.
    LaunchedEffect(state.orgView?.org) { state.requestInstallToken() }
    val t = state.installToken
    // Without a token the line only installs; with one it appends " -s -- --token <token>" so the
    // server joins the organization on its own.
    val line = installLine(t?.token)
    Text("En el servidor, corré esta línea:", style = T.body.copy(color = C.text2))
    Row(
        Modifier.fillMaxWidth().clip(R.sm).background(C.codeBg).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SelectionContainer(Modifier.weight(1f)) { Text(line, style = T.code) }
        Btn("Copiar", { copy(line) }, BtnKind.Secondary, BtnSize.Sm)
    }
    // ready needs a token string, not just a token object; when that holds, the expiry is shown as
    // hours and minutes in the offset state.tzOffset gives. Otherwise the token's note or the
    // pending text is shown in amber.
    val ready = t?.token != null
    Text(
        if (ready) InstallTokens.READY + " Vence a las ${EncargoApp.hhmm(t!!.expires, state.tzOffset(t.expires))}."
        else t?.note ?: InstallTokens.PENDING,
        style = T.callout.copy(color = if (ready) C.text2 else C.amber),
    )
}
