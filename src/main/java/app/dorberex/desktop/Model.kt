package app.dorberex.desktop

import app.dorberex.protocol.Cadenas
import app.dorberex.protocol.EncargoCadenas
import app.dorberex.protocol.EncargoLote
import app.dorberex.protocol.ShareGroup
import app.dorberex.protocol.Sharing
import app.dorberex.protocol.canAct

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Las reglas del escritorio que NO dependen de Compose viven acá.

// Cuánto tiempo sin actividad hace que un grupo o una sesión quieta pase a "dormida": 3 días.
const val RECENT_MS = 3 * 24 * 60 * 60_000L

// El estado de una sesión a partir de su hook `live`. Un permiso descartado (tomb con
// el mismo liveSince) vuelve a quieta; un turno terminado que ya se vio (seen), también.
fun status(s: Session, seen: Map<String, String>, tomb: Map<String, String> = emptyMap()): Status = when (s.live) {
    "permission" -> when {
        // A dismissal only hides the prompt it was recorded for. A new prompt with a different
        // liveSince shows again. A null liveSince is compared as "".
        tomb[s.key] == (s.liveSince ?: "") -> Status.Idle
        // Any reason other than "permission_prompt" is treated as a question. A null reason stays
        // a plain permission.
        s.liveReason != null && s.liveReason != "permission_prompt" -> Status.Question
        else -> Status.Permission
    }
    "waiting" ->
        if ((s.liveReason == "done" || s.liveReason == "idle") && seen[s.key] != (s.liveSince ?: "")) Status.Done
        else Status.Idle
    "working" -> Status.Working
    else -> Status.Idle
}

// Urgentes: son los que van arriba siempre y hay que mirar ya. Pensar, no.
val Status.urgent get() = this == Status.Permission || this == Status.Question

// La palabra chica debajo del título — una palabra que el ojo reconoce sin leer.
// En español por igual que el resto de la interfaz: la lista no mezcla idiomas.
fun Status.word(): String? = when (this) {
    Status.Permission -> "Pide permiso"
    Status.Question -> "Te pregunta"
    Status.Done -> "Terminó"
    else -> null
}

// El estado dicho en palabras, para todos los valores (también Working e Idle).
fun Status.spoken(): String = when (this) {
    Status.Permission -> "Pide permiso"
    Status.Question -> "Te pregunta"
    Status.Done -> "Terminó su turno"
    Status.Working -> "Trabajando"
    Status.Idle -> "Quieta"
}

// Si `me` puede actuar sobre la sesión según su control y con quién está compartida.
fun Session.canAct(me: String?): Boolean = canAct(control, share, me)

// Quién la frena, para LEERLO. Sin nombre a mano se cae a "otra persona".
fun Session.waitsFor(nameOf: (String?) -> String?): String =
    if (control == "outside") "abierta fuera de tmux"
    else "espera a ${nameOf(share?.owner) ?: "otra persona"}"

// Desde cuándo está en ese estado quieto: cuando cambió (sinceMs, o lastMs si falta)
// o cuando se le mandó algo (lastSent), lo que sea más reciente.
fun Session.stableMs(lastSent: Map<String, Long> = emptyMap()): Long =
    maxOf(if (sinceMs > 0) sinceMs else lastMs, lastSent[key] ?: 0L)

// Quedó trabada: trabaja hace más de 10 min sin actividad nueva (lastMs).
// Devuelve el momento desde el que está muda (lastMs) o null si está sana.
fun Session.stuckSince(now: Long): Long? =
    if (live == "working" && lastMs > 0L && now - lastMs > 10 * 60_000L) lastMs else null

// "12 min" / "ahora" / "ayer" / "30 jun" — compacto.
private val MONTHS = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
private val DAYS = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")

fun relTime(ms: Long, now: Long): String {
    if (ms <= 0L) return ""
    // Whole minutes elapsed. A timestamp in the future gives m < 1 and reads "ahora".
    val m = (now - ms) / 60_000
    val zone = ZoneId.systemDefault()
    val d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return when {
        m < 1 -> "ahora"
        m < 60 -> "$m min"
        m < 1440 && d == today -> "${m / 60} h" // hoy
        // "ayer" is decided by calendar date, so 90 minutes can read "ayer" just after midnight.
        d == today.minusDays(1) -> "ayer"
        m < 1440 -> "${m / 60} h" // menos de un día pero en otra fecha: por horas
        // This covers the last six dates. DAYS is indexed from the ISO Monday = 1.
        d.isAfter(today.minusDays(7)) -> DAYS[d.dayOfWeek.value - 1] // esta semana: nombre del día
        d.year == today.year -> "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"
        else -> "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]} ${d.year}"
    }
}

// La misma actividad como lectura de frase: "hace 12 min", "recién", "ayer".
fun ago(ms: Long, now: Long): String = when (val r = relTime(ms, now)) {
    "" -> ""
    "ahora" -> "recién"
    else -> if (r.first().isDigit() && (r.endsWith("min") || r.endsWith(" h"))) "hace $r" else r
}

// Cuánto dura un tramo, en palabras cortas ("45 min", "6 h", "2 h 20").
fun span(ms: Long): String {
    // Negative spans clamp to 0. Example: 140 min gives "2 h 20", and 120 min gives "2 h".
    val m = (ms / 60_000).coerceAtLeast(0)
    return if (m < 60) "$m min" else "${m / 60} h" + if (m % 60 > 0) " ${m % 60}" else ""
}

// Para buscar: pasa a minúscula y saca acentos, para que "cancion" encuentre a "Canción".
private val FOLD = "áàâäãéèêëíìîïóòôöõúùûüñç".zip("aaaaaeeeeiiiiooooouuuunc").toMap()

/**
 * Each character folds to exactly one character, so folded text has the same length as the
 * original. snippet() relies on this to reuse indices found in the folded text.
 */
fun fold(t: String): String = buildString(t.length) {
    for (c in t) append(FOLD[c.lowercaseChar()] ?: c.lowercaseChar())
}

// Las palabras de la búsqueda, plegadas con fold() y separadas por cualquier espacio,
// tabulación o salto de línea (los espacios repetidos no dejan palabras vacías).
fun queryWords(q: String): List<String> = fold(q).split(' ', '\t', '\n').filter { it.isNotBlank() }

// Si la sesión pasa la búsqueda: null = no pasa; Match con snippet = el pedacito de
// texto donde apareció la primera palabra que no está en el título.
fun matches(s: Session, query: String): Match? {
    val words = queryWords(query)
    if (words.isEmpty()) return Match(null) // vacío: todo matchea, sin pedacito
    val hay = fold(listOfNotNull(s.title, s.name, s.summary, s.firstPrompt, s.project,
        s.cwd, s.server, s.branch, Agents.name(s.agent), s.id).joinToString(" "))
    // TODAS las palabras tienen que estar, en cualquiera de los campos.
    if (!words.all { it in hay }) return null
    // Dónde: la primera palabra que NO está en el título es la que aportó — su pedacito.
    val title = fold(s.title)
    // When every word is already in the title, there is no snippet, since the title is already
    // visible.
    val missing = words.firstOrNull { it !in title } ?: return Match(null)
    // The snippet is taken from the first of these fields, in this order, that contains the word.
    for (f in listOfNotNull(s.firstPrompt, s.summary, s.name, s.cwd)) {
        // The index comes from the folded field but is applied to the original `f`. This only
        // works because fold() preserves length.
        val i = fold(f).indexOf(missing)
        if (i >= 0) return Match(snippet(f, i, missing.length))
    }
    return Match(null) // la palabra vino de otro campo (proyecto, servidor, rama, agente, id): no hay pedacito
}

// Una ventanita alrededor de la coincidencia, centrada en el término que se buscó.
// Los índices vienen del texto plegado, pero plegar no cambia el largo: letra por letra.
private fun snippet(text: String, at: Int, len: Int, width: Int = 34): String {
    val flat = text.replace('\n', ' ')
    // The window is centred on the match, then clamped so it never runs past either end. Example:
    // at = 50, len = 6 gives start = 50 + 3 − 17 = 36. Text shorter than 34 characters is returned
    // whole.
    val start = (at + len / 2 - width / 2).coerceIn(0, (flat.length - width).coerceAtLeast(0))
    val end = (start + width).coerceAtMost(flat.length)
    val s = flat.substring(start, end)
    return (if (start > 0) "…" else "") + s.trim() + if (end < flat.length) "…" else ""
}

// Una terminal pasa la búsqueda si sus datos la hacen: cwd, comando, nombre, servidor
// y el mismo título que se muestra. Tienen que estar todas las palabras.
fun shellMatches(sh: Shell, query: String): Boolean {
    val words = queryWords(query)
    if (words.isEmpty()) return true // vacío: todo matchea
    // The literal "shell" lets the word "shell" match any terminal.
    val hay = fold(listOfNotNull(sh.cwd, sh.command, sh.name, sh.server, shellTitle(sh.cwd, sh.name), "shell")
        .joinToString(" "))
    return words.all { it in hay }
}

// La ruta con el HOME abreviado tipo POSIX — /home/usuario/proyecto → ~/proyecto, /root → ~.
private val HOME = Regex("^(/home/[^/]+|/Users/[^/]+|/root)(?=/|$)")

/**
 * Trailing slashes are stripped, and "/" survives as "/". The lookahead keeps a path like /rootx
 * unchanged. Example: /home/u/src/app becomes ~/src/app.
 */
fun tildePath(p: String?): String? =
    p?.trimEnd('/')?.ifEmpty { "/" }?.replace(HOME, "~")

fun shellTitle(cwd: String?, name: String): String {
    val p = tildePath(cwd) ?: return name
    if (p == "~" || p == "/") return p
    // Example: ~/src/app/web gives "…/app/web". A path outside home always gets the "…/" prefix,
    // so /srv/app gives "…/srv/app".
    val segs = p.removePrefix("~").split('/').filter { it.isNotEmpty() }
    return when {
        // Bajo el home y con hasta dos niveles: la ruta entera.
        p.startsWith("~") && segs.size <= 2 -> "~/" + segs.joinToString("/")
        // Más hondo: se recortan los de arriba — la punta alcanza.
        else -> "…/" + segs.takeLast(2).joinToString("/")
    }
}

// Un sufijo breve para desempatar shells que se ven IGUAL en el mismo servidor:
// los últimos 4 del nombre, solo cuando otra del mismo servidor tiene el mismo título.
fun shellSuffix(sh: Shell, all: List<Shell>): String? {
    val t = shellTitle(sh.cwd, sh.name)
    // The match is only against other shells on the same server with a different name. The suffix
    // is the last four characters of the name.
    val clash = all.any { it !== sh && it.agentId == sh.agentId && it.name != sh.name
        && shellTitle(it.cwd, it.name) == t }
    return if (clash) "#" + sh.name.takeLast(4) else null
}

// Quién puede cerrar una terminal: una suelta (sin acceso) la cierra cualquiera; si no,
// solo su dueño o un admin/owner.
fun canKillShell(sh: Shell, me: String?, role: String?): Boolean =
    sh.access == null || (me != null && sh.owner == me) || role == "admin" || role == "owner"

// El binario de cada agente → su nombre de agente.
private val AGENT_BINS = mapOf(
    "claude" to "claude", "codex" to "codex", "gemini" to "gemini", "grok" to "grok", "qwen" to "qwen",
    "opencode" to "opencode", "goose" to "goose", "kiro" to "kiro", "cursor-agent" to "cursor",
)

// La sesión de agente que corre en esta terminal: se reconoce por el comando (el
// binario del agente), el servidor y el mismo cwd, con control tmux y viva.
fun shellRunsAgent(sh: Shell, sessions: List<Session>): Session? {
    // The basename of the command is looked up, so "cursor-agent" maps to "cursor". A null command
    // finds no agent.
    val agent = AGENT_BINS[sh.command?.substringAfterLast('/')] ?: return null
    return sessions.firstOrNull {
        // The first match wins. A session with a null cwd never matches, even against a shell with
        // no cwd.
        it.agentId == sh.agentId && it.agent == agent
            && it.cwd != null && it.cwd?.trimEnd('/') == sh.cwd?.trimEnd('/')
            && it.control == "tmux" && it.live != null
    }
}

// Identidad de proyecto por sesión: el nombre agrupa; si el mismo nombre vive en varios
// servidores con raíces que se ven distintas, se separa por servidor. `sub` es la
// subcarpeta de la sesión bajo la raíz de su servidor (null si está en la raíz misma).
fun projectIds(sessions: List<Session>, serverName: (String) -> String): Map<String, ProjectId> {
    val out = HashMap<String, ProjectId>()
    // Sessions without a project get no entry. Callers then fall back to the "prj:" key.
    for ((name, list) in sessions.filter { it.project != null }.groupBy { it.project!! }) {
        // La raíz por servidor: el cwd más corto de sus sesiones.
        val roots = list.groupBy { it.agentId }.mapValues { (_, s) ->
            s.mapNotNull { it.cwd?.trimEnd('/') }.minByOrNull { it.length }
        }
        // Se separa solo si hay varias raíces Y se ven distintas tras el ~.
        val fractured = roots.size > 1 && roots.values.map { tildePath(it) }.toSet().size > 1
        for (s in list) {
            val root = roots[s.agentId]
            // Example: with root /w/app, the cwd /w/app/api/ gives "api/". A cwd equal to the
            // root, or outside it, gives null.
            val sub = root?.let { s.cwd?.let { c ->
                if (c.trimEnd('/') != it && c.startsWith("$it/")) c.removePrefix("$it/").trimEnd('/') + "/" else null
            } }
            // Roots are compared after tildePath, so the same home-relative folder on two servers
            // stays one project. Example: /srv/app on one server and ~/app on another split into
            // "prj:app@<agentId>".
            out[s.key] = if (fractured) {
                ProjectId("prj:$name@${s.agentId}", "$name · ${serverName(s.agentId)}", root, sub)
            } else {
                ProjectId("prj:$name", name, root, sub)
            }
        }
    }
    return out
}

// A qué grupo de dueño pertenece la sesión para el chip de filtro: mine/shared/team.
fun ownerOf(me: String?, s: Session): String? = when (Sharing.group(me, s.share)) {
    ShareGroup.MINE -> "mine"; ShareGroup.SHARED -> "shared"; ShareGroup.TEAM -> "team"; ShareGroup.NONE -> null
}

// Si la sesión pasa los chips de filtro; `skip` deja fuera una faceta.
fun passes(s: Session, p: UiPrefs, me: String?, projectKey: String?, skip: Facet? = null): Boolean =
    (skip == Facet.Server || p.servers.isEmpty() || s.agentId in p.servers) &&
    (skip == Facet.Agent || p.agents.isEmpty() || s.agent in p.agents) &&
    (skip == Facet.Project || p.projects.isEmpty() || (projectKey ?: "") in p.projects || (s.project ?: "") in p.projects) &&
    (skip == Facet.Owner || p.owners.isEmpty() || ownerOf(me, s) in p.owners)

// Los chips aplicados a una terminal: servidor y agente "shell"; un chip de proyecto o
// de dueño la deja fuera.
fun shellPasses(sh: Shell, p: UiPrefs): Boolean =
    (p.servers.isEmpty() || sh.agentId in p.servers) &&
    (p.agents.isEmpty() || "shell" in p.agents) &&
    p.projects.isEmpty() && p.owners.isEmpty()

// El filtro de la VISTA shells solo atiende al servidor. Se rearma a mano (no se reusa
// shellPasses) porque ese exige "shell" entre los chips de agente.
fun shellViewPasses(sh: Shell, p: UiPrefs): Boolean = p.servers.isEmpty() || sh.agentId in p.servers

// Los destinos de lote que esperan permiso, por "agente|sesión" → (lote, título).
// Si un destino está en varios lotes, manda el primero.
fun lotePendientes(lotes: List<EncargoLote>): Map<String, Pair<String, String>> {
    val out = LinkedHashMap<String, Pair<String, String>>()
    for (l in lotes) for (d in l.destinos) {
        // The key is built as agentId|sessionId. buildList looks these entries up by Session.key,
        // so the two formats have to agree.
        if (d.e.state == "permission") out.putIfAbsent("${d.e.to.agentId}|${d.e.to.sessionId}", l.id to l.titulo)
    }
    return out
}

// Los que tienen lote se AGRUPAN bajo su cabeza (id + título); los que no, salen
// sueltos, sin cabeza. Orden de llegada.
fun agruparPorLote(keys: List<String>, pend: Map<String, Pair<String, String>>):
        List<Pair<Pair<String, String>?, List<String>>> {
    // The first key of a batch creates its group at that position, and later keys of the same
    // batch join it even if they are not adjacent. Example: [a(L1), b, c(L1)] gives [(L1, [a, c]),
    // (null, [b])].
    val out = mutableListOf<Pair<Pair<String, String>?, List<String>>>(); val de = HashMap<String, MutableList<String>>()
    for (k in keys) {
        val l = pend[k]
        if (l == null) { out.add(null to mutableListOf(k)); continue }
        de.getOrPut(l.first) { mutableListOf<String>().also { out.add(l to it) } }.add(k)
    }
    return out
}

// Orden por estado: urgentes, terminadas, trabajando, quietas.
private fun Status.rank(): Int = when (this) {
    Status.Permission, Status.Question -> 0
    Status.Done -> 1
    Status.Working -> 2
    Status.Idle -> 3
}

/**
 * Any other view name, such as "all", returns the list unchanged.
 */
fun inView(view: String, list: List<Session>, st: Map<String, Status>, p: UiPrefs, cadena: Set<String> = emptySet()): List<Session> =
    when (view) {
        "pinned" -> list.filter { it.pinned || it.key in p.pins || it.key in cadena }
        "shells" -> emptyList() // las terminales no son conversaciones de agente
        "working" -> list.filter { st[it.key] == Status.Working }
        else -> list
    }

// Las claves de las cadenas que cuentan como fijadas: todas las filas (con sesión) de
// cada árbol que tenga al menos una sesión fijada.
fun cadenaPinnedKeys(c: Cadenas?, sessions: List<Session>, p: UiPrefs): Set<String> {
    // Pinning is checked against all sessions, not the filtered ones. Rows without a known session
    // are not returned.
    if (c == null || c.filas.isEmpty()) return emptySet()
    val byKey = sessions.associateBy { it.key }
    val out = HashSet<String>()
    for ((_, filas) in c.filas.groupBy { it.arbol }) {
        if (filas.none { f -> byKey[f.key]?.let { it.pinned || it.key in p.pins } == true }) continue
        for (f in filas) if (f.key in byKey) out.add(f.key)
    }
    return out
}

// Los cuatro contadores de las pestañas, sobre las sesiones que pasan los chips.
fun viewCounts(
    sessions: List<Session>, shells: List<Shell>, p: UiPrefs,
    me: String?, serverName: (String) -> String,
    tomb: Map<String, String> = emptyMap(), cadenas: Cadenas? = null,
): Map<String, Int> {
    val pid = projectIds(sessions, serverName)
    val pass = sessions.filter { passes(it, p, me, pid[it.key]?.key) }
    val st = pass.associate { it.key to status(it, p.seen, tomb) }
    return mapOf(
        "all" to pass.size,
        "working" to inView("working", pass, st, p).size,
        "pinned" to inView("pinned", pass, st, p, cadenaPinnedKeys(cadenas, sessions, p)).size,
        // Las terminales que pasan el filtro de servidor (las únicas que la vista muestra).
        "shells" to shells.count { shellViewPasses(it, p) },
    )
}

// La lista EN ORDEN — una sola función para pintar y para recorrer con el teclado,
// así los dos ven lo mismo.
fun buildList(i: ListInput): List<LItem> {
    val p = i.prefs
    val out = ArrayList<LItem>()
    val searching = i.query.isNotBlank()
    // UNA identidad de proyecto para toda la pasada.
    val pid = projectIds(i.sessions, i.serverName)
    // The status is computed for every session, not only those that pass the filters. The ghost,
    // the urgent list and the `!!` lookups below all read sessions outside `pass`.
    val st = HashMap<String, Status>(i.sessions.size)
    for (s in i.sessions) st[s.key] = status(s, p.seen, i.tomb)

    // Una sesión como fila de la lista.
    fun item(s: Session, ctx: Ctx, snippet: String? = null): LSession =
        LSession("s:${s.key}", s, st[s.key]!!, ctx, snippet,
            s.canAct(i.me) && i.online(s.agentId), pid[s.key]?.sub)

    // UNA pasada por filtros: la contamos y mostramos de la misma lista.
    val pass = i.sessions.filter { passes(it, p, i.me, pid[it.key]?.key) }
    // UNA sola búsqueda por sesión: el `Match` que decidió SI pasa es el mismo que
    // lleva dónde se la encontró.
    val matched: Map<String, Match> =
        if (searching) pass.mapNotNull { s -> matches(s, i.query)?.let { s.key to it } }.toMap()
        else emptyMap()
    val shown = if (searching) pass.filter { it.key in matched } else pass

    // The filter line appears whenever searching. In the shells view it appears only for a server
    // chip; otherwise it appears for any chip.
    val filtering = if (searching) true else if (p.view == "shells") p.servers.isNotEmpty() else p.chips > 0
    if (filtering) {
        // Chain pinning is skipped while searching, so pinned sessions in trees are counted as
        // plain rows.
        val cad = if (searching) emptySet() else cadenaPinnedKeys(i.cadenas, i.sessions, p)
        val n = if (p.view == "shells") i.shells.count { shellViewPasses(it, p) && shellMatches(it, i.query) }
                else inView(p.view, shown, st, p, cad).size
        // `m` is the total before chips and search, so the line reads "n of m".
        val m = if (p.view == "shells") i.shells.size else inView(p.view, i.sessions, st, p, cad).size
        out.add(LFilterLine("filtro", n, m, if (p.view == "shells") "shells" else "sesiones"))
    }

    // La fantasma: la sesión activa aunque quede fuera del filtro actual.
    i.activeKey?.let { k -> i.sessions.find { it.key == k }?.let { s ->
        if (shown.none { it.key == k }) out.add(LGhost("ghost", s))
    } }

    // La vista Pinned muestra lo FIJADO, con las cadenas primero.
    if (p.view == "pinned") {
        // While searching there are no tree rows. Pinned sessions that belong to a tree then
        // appear as ordinary pins.
        val (tree, treeKeys) = if (searching) emptyList<LCadena>() to emptySet<String>()
            else cadenaItems(i, shown) { s -> item(s, Ctx.Both) }
        val f = shown.filter { (it.pinned || it.key in p.pins) && it.key !in treeKeys }
            .sortedByDescending { it.stableMs(i.lastSent) }
        if (f.isEmpty() && tree.isEmpty()) out.add(
            LEmpty("vacio", "Ninguna sesión fijada.", "Fijá una sesión desde su menú para tenerla siempre a mano.", p.chips > 0)
        )
        out.addAll(tree); f.forEach { out.add(item(it, Ctx.Both, matched[it.key]?.snippet)) }
        return out
    }
    // La vista Shells: las terminales agrupadas por servidor, las abiertas y las más
    // nuevas primero.
    if (p.view == "shells") {
        val sh = i.shells.filter { shellViewPasses(it, p) && shellMatches(it, i.query) }
        if (sh.isEmpty()) {
            // The hint names the server of the first shell overall, even one filtered out. With no
            // shells at all there is no hint.
            val first = i.shells.firstOrNull()?.server
            out.add(LEmpty("vacio", "No hay shells en tus servidores.",
                first?.let { "⌘T abre una en $it." },
                p.chips > 0 || searching))
        }
        sh.groupBy { it.agentId }.forEach { (agentId, shellsOfAgent) ->
            out.add(LLabel("srv:$agentId", i.serverName(agentId), shellsOfAgent.size))
            shellsOfAgent.sortedWith(compareByDescending<Shell> { it.attached }.thenByDescending { it.createdMs })
                .forEach { sh -> out.add(LShell("sh:${sh.key}", sh, shellSuffix(sh, i.shells), shellRunsAgent(sh, i.sessions))) }
        }
        return out
    }
    if (p.view == "working") {
        val w = shown.filter { st[it.key] == Status.Working }
        if (w.isEmpty()) out.add(LEmpty("vacio", "Ningún agente está trabajando ahora.", null, p.chips > 0))
        // Passing searching = true here means a collapsed group still shows its rows in this view.
        // cut = false means there is no Dormant section and every member is listed.
        groups(i, w, pid, st, ::item, out, cut = false, searching = true)
        return out
    }

    // Vista "todo": primero lo que te necesita y lo fijado, después las terminales y al
    // final los grupos con el resto. Con buscador no hay secciones arriba.
    val used = HashSet<String>()
    var needsKeys: Set<String> = emptySet()
    if (!searching) {
        // This is taken from all sessions, ignoring chips and search, but keeps only those `me`
        // can act on and whose server is online. `outside` is the difference from the filtered
        // list.
        val urgentAll = i.sessions.filter { st[it.key]!!.urgent && it.canAct(i.me) && i.online(it.agentId) }
        val urgent = urgentAll.filter { s -> shown.any { it.key == s.key } }.sortedBy { it.sinceMs }
        // Las urgentes que los filtros dejan fuera.
        val outside = urgentAll.size - urgent.size
        // While the Now window is visible, a single summary row replaces the whole needs section.
        if (i.nowVisible && urgentAll.isNotEmpty()) out.add(LNeedsInNow("needs", urgentAll.size))
        if (!i.nowVisible && urgent.isNotEmpty()) {
            out.add(LLabel("lbl:needs", "TE NECESITAN", urgent.size, true))
            val top = urgent.take(5)
            val byKey = top.associateBy { it.key }
            for ((lote, ks) in agruparPorLote(top.map { it.key }, i.lotePend)) {
                if (lote != null) out.add(LLoteHead("needs:lote:${lote.first}", lote.first, lote.second, ks.size))
                for (k in ks) out.add(item(byKey.getValue(k), Ctx.Both))
            }
            if (urgent.size > 5) out.add(LNeedsMore("needs:more", urgent.size))
        }
        if (outside > 0 && !i.nowVisible) out.add(LOutside("needs:out", outside))
        needsKeys = urgent.map { it.key }.toSet()
        // Every urgent session is marked used, including those hidden by filters, those past the
        // first five, and all of them while the Now window is visible. So an urgent session never
        // shows up again in the groups below.
        used.addAll(urgentAll.map { it.key })

        val (tree, treeKeys) = cadenaItems(i, shown) { s -> item(s, Ctx.Both) }
        val pins = shown.filter { (it.pinned || it.key in p.pins) && it.key !in used && it.key !in treeKeys }
            .sortedWith(compareBy<Session> { st[it.key]!!.rank() }.thenByDescending { it.stableMs(i.lastSent) })
        if (pins.isNotEmpty() || tree.isNotEmpty()) {
            out.add(LLabel("lbl:pins", "FIJADAS",
                EncargoCadenas.conteo(tree.filter { it.row != null }.map { it.fila }, pins.size)))
            out.addAll(tree)
            for (s in pins) out.add(item(s, Ctx.Both))
            used.addAll(pins.map { it.key })
            used.addAll(treeKeys)
        }
    }

    // In this view a shell only passes when no project or owner chip is set, and any agent chip
    // must include "shell".
    val shells = i.shells.filter { shellPasses(it, p) && shellMatches(it, i.query) }
    val linked = shells.associateWith { shellRunsAgent(it, i.sessions) }
    if (shells.isNotEmpty()) {
        val open = p.shellsOpen || searching
        val sorted = shells.sortedWith(compareByDescending<Shell> { it.attached }.thenByDescending { it.createdMs })
        out.add(LShellsHead("shells", shells.size, shells.count { it.attached },
            sorted.joinToString(" · ") { shellTitle(it.cwd, it.name) }, open))
        if (open) {
            // Sin buscador, más de 6 se cortan a 5 y el resto queda en "más".
            val limit = if (!searching && sorted.size > 6) 5 else sorted.size
            for (x in sorted.take(limit)) out.add(LShell("sh:${x.key}", x, shellSuffix(x, i.shells), linked[x]))
            if (limit < sorted.size) out.add(LShellsMore("shells:more", sorted.size))
            out.add(LShellsFoot("shells:foot"))
        }
    }

    val rest = shown.filter { it.key !in used }
    // The empty message only appears when no session row has been added yet, including rows from
    // the needs and pinned sections.
    if (rest.isEmpty() && shells.isEmpty() && out.none { it is LSession }) {
        if (searching) out.add(LEmpty("vacio", "Nada coincide con «${i.query.trim()}».",
            "Buscamos en títulos, proyectos y en lo que le pediste a los agentes.", false))
        else if (p.chips > 0) out.add(LEmpty("vacio", "Nada con estos filtros.", null, true))
    }
    groups(i, rest, pid, st, { s, c, _ -> item(s, c, matched[s.key]?.snippet) }, out,
        cut = !searching, searching = searching, needsKeys = needsKeys)
    return out
}

// Las filas de las cadenas: cada árbol que tenga alguna sesión visible y alguna fijada,
// entero. Devuelve las filas y las claves de sesión que ya quedaron dentro.
fun cadenaItems(i: ListInput, shown: List<Session>, item: (Session) -> LSession): Pair<List<LCadena>, Set<String>> {
    val c = i.cadenas ?: return emptyList<LCadena>() to emptySet()
    if (c.filas.isEmpty()) return emptyList<LCadena>() to emptySet()
    val pass = shown.map { it.key }.toSet()
    val byKey = i.sessions.associateBy { it.key }
    val fijado = { k: String -> byKey[k]?.let { it.pinned || it.key in i.prefs.pins } == true }
    val out = ArrayList<LCadena>()
    val keys = HashSet<String>()
    // El nombre de un nodo; si no se conoce, un pedazo corto de su clave.
    fun label(k: String): String = c.nodos[k]?.label ?: k.substringAfter('|').take(8)
    for ((_, filas) in c.filas.groupBy { it.arbol }) {
        // A tree is shown only if at least one row passes the current filters and at least one row
        // is pinned.
        if (filas.none { it.key in pass }) continue
        if (filas.none { fijado(it.key) }) continue
        // This is true on the first row of every tree except the first one added.
        val laterTree = out.isNotEmpty()
        filas.forEachIndexed { idx, f ->
            val s = if (f.tipo == "lote") null else byKey[f.key]
            // A row takes its node from its own key, or else from its batch's `de`. Rows with
            // neither are skipped entirely.
            val nodo = c.nodos[f.key] ?: f.lote?.let { c.nodos[it.de] } ?: return@forEachIndexed
            val row = if (s != null && f.tipo == "nodo") item(s) else null
            // Keys are recorded for any row with a session, not only "nodo" rows, so those
            // sessions are not repeated as pins.
            if (s != null) keys.add(f.key)
            out.add(LCadena("cad:${f.stableKey}", f, nodo, row, EncargoCadenas.relacion(f, c),
                f.miga?.let { m -> (m.map { label(it) } + nodo.label).joinToString(" › ") },
                f.via?.de?.let { label(it) },
                laterTree && idx == 0, EncargoCadenas.via(f, c)))
        }
    }
    return out to keys
}

// Arma los grupos (por proyecto o por servidor) sobre la lista dada. Con `cut`, los
// grupos sin nada vivo ni actividad reciente van al "Dormant" y cada grupo muestra
// al menos 3 sesiones (o todas las no quietas).
private fun groups(
    i: ListInput, list: List<Session>, pid: Map<String, ProjectId>, st: Map<String, Status>,
    item: (Session, Ctx, String?) -> LSession, out: MutableList<LItem>, cut: Boolean, searching: Boolean,
    needsKeys: Set<String> = emptySet(),
) {
    val p = i.prefs; val byServer = p.groupBy == "server"
    class G(val key: String, val title: String, val members: List<Session>) {
        /**
         * `last` includes lastSent, so a message sent recently raises a group in the order. The
         * dormant cut uses only lastMs.
         */
        val last = members.maxOf { it.stableMs(i.lastSent) }          // recencia (orden)
        val lastActivity = members.maxOf { it.lastMs }                 // actividad REAL (corte)
        val live = members.any { st[it.key] != Status.Idle || it.active }
    }
    val grouped = list.groupBy { s -> if (byServer) "srv:${s.agentId}" else pid[s.key]?.key ?: "prj:" }
    val gs = grouped.map { (k, l) -> G(k, if (byServer) i.serverName(l.first().agentId)
        else if (k == "prj:") "Sin proyecto" else pid[l.first().key]?.title ?: l.first().project ?: "Sin proyecto", l) }
    // Corte por actividad: activas/recientes arriba; el resto colapsa al "Dormant".
    val (live, dormant) = if (!cut) gs to emptyList() else gs.partition { it.live || i.now - it.lastActivity <= RECENT_MS }
    // Sin proyecto va SIEMPRE al final; el resto, por recencia.
    val ordered = live.sortedWith(compareBy<G> { it.key == "prj:" }.thenByDescending { it.last })
    // Only the urgent sessions listed in the needs section are counted, not every urgent one.
    val needsByG = needsByGroup(i.sessions.filter { it.key in needsKeys }, byServer, pid)
    ordered.forEachIndexed { idx, g ->
        val sorted = g.members.sortedWith(compareBy<Session> { st[it.key]!!.rank() }.thenByDescending { it.stableMs(i.lastSent) })
        // La carpeta raíz del proyecto y las terminales del mismo servidor abiertas en
        // ella o debajo, para el header del grupo. Agrupando por servidor no aplica.
        val root = if (byServer) null else g.members.firstNotNullOfOrNull { pid[it.key]?.root }
        // Shells are only matched against the first member's server.
        val ownAgent = g.members.first().agentId
        val shellsHere = if (root == null) emptyList() else i.shells.filter { s ->
            s.agentId == ownAgent && s.cwd?.let { it.trimEnd('/') == root || it.startsWith("$root/") } == true
        }
        val collapsed = !searching && g.key in p.collapsed
        // Example: with 10 members of which 2 are not idle, 3 are shown. With 5 not idle, all 5
        // are shown. olderShown then adds more, capped at the group size.
        val visible = if (!cut) sorted.size
            else (maxOf(3, sorted.count { st[it.key] != Status.Idle })).coerceAtMost(sorted.size)
        val shownN = (visible + (i.olderShown[g.key] ?: 0)).coerceAtMost(sorted.size)
        out.add(LGroup("g:${g.key}", g.key, g.title, g.members.size,
            working = g.members.count { st[it.key] == Status.Working }, needs = needsByG[g.key] ?: 0,
            shells = shellsHere.size, shellsInUse = shellsHere.any { it.attached },
            older = sorted.size - shownN, collapsed = collapsed, first = idx == 0,
            servers = g.members.map { it.agentId }.toSet().size))
        if (!collapsed) sorted.take(shownN).forEach { out.add(item(it, if (byServer) Ctx.Server else Ctx.Project, null)) }
    }
    if (dormant.isNotEmpty()) {
        out.add(LDormantHead("dormant", dormant.size, i.dormantOpen))
        if (i.dormantOpen) dormant.sortedByDescending { it.lastActivity }
            .forEach { out.add(LDormant("d:${it.key}", it.key, it.title, it.members.size, it.lastActivity)) }
    }
}

// Cuántas te necesitan en cada grupo (para el chip rojo del header). Con Agrupar por
// SERVIDOR el chip cae en el servidor que la pide; con Proyecto, en el proyecto.
fun needsByGroup(needs: List<Session>, byServer: Boolean, pid: Map<String, ProjectId>): Map<String, Int> =
    if (byServer) needs.groupingBy { "srv:${it.agentId}" }.eachCount()
    else needs.groupingBy { pid[it.key]?.key ?: "prj:" }.eachCount()

// Qué partes pinta el header de la fila, de las columnas 0..4: se quitan en el orden
// 4, 3, 2, 1 hasta que entre en `avail`. La 0 no se quita nunca.
fun headerParts(widths: List<Int?>, sep: Int, gap: Int, avail: Int): Set<Int> {
    // Ancho de las partes que quedan: las 0..3 con separadores, la 4 aparte con su hueco.
    fun need(keep: Set<Int>): Int {
        val main = keep.filter { it < 4 }.sorted()
        var w = main.sumOf { widths[it]!! } + sep * (main.size - 1).coerceAtLeast(0)
        if (4 in keep) w += gap + widths[4]!!
        return w
    }
    // Columns with a null width are never kept. Removing an index that is already gone is a no-op.
    val keep = widths.indices.filter { widths[it] != null }.toMutableSet()
    // Columns are dropped from the highest index down until the row fits. Column 0 stays even if
    // it alone is wider than avail. Example: widths [40, 20, null, 15, 30], sep 3, gap 8, avail
    // 90: all columns need 81 + 8 + 30 = 119, so 4 goes; {0, 1, 3} needs 75 + 6 = 81 and is kept.
    for (drop in listOf(4, 3, 2, 1)) { if (need(keep) <= avail) break; keep.remove(drop) }
    return keep
}

// La ventanita "Now": el panorama de las sesiones de los servidores en línea.
fun nowModel(
    sessions: List<Session>, servers: List<ServerState>,
    seen: Map<String, String>, tomb: Map<String, String>, me: String?, role: String?,
): NowModel {
    // Servers that are reconnecting still count as online.
    val online = servers.filter { it.online || it.reconnecting }.map { it.saved.agentId }.toSet()
    val st = sessions.associate { it.key to status(it, seen, tomb) }
    val live = sessions.filter { it.agentId in online }
    val list = live.filter { st[it.key]!!.urgent && it.canAct(me) }
        .sortedBy { it.sinceMs }
    // Las urgentes que no te tocan: solo se cuentan para admin/owner.
    val outside = if (role == "admin" || role == "owner") live.count {
        // Sessions opened outside tmux are left out of this count.
        st[it.key]!!.urgent && !it.canAct(me) && it.control != "outside"
    } else 0
    val done = live.filter { st[it.key] == Status.Done }.sortedByDescending { it.sinceMs }
    val working = live.filter { st[it.key] == Status.Working }.sortedByDescending { it.sinceMs }
    return NowModel(list, outside, done, working, servers.filter { !it.online && !it.reconnecting && !it.hidden })
}

/** La flota de UN servidor: sus sesiones por rango y por antigüedad del estado, sin
 *  las quietas sin actividad reciente. */
fun fleet(sessions: List<Session>, agentId: String, seen: Map<String, String>, tomb: Map<String, String>, now: Long): List<Pair<Session, Status>> =
    sessions.filter { it.agentId == agentId }
        .map { it to status(it, seen, tomb) }
        .filter { (s, stat) -> !(stat == Status.Idle && now - s.lastMs > RECENT_MS) }
        .sortedWith(compareBy<Pair<Session, Status>> { it.second.rank() }.thenBy { it.first.sinceMs })

/** El siguiente pedido urgente que podés atender: primero los de la organización
 *  actual, por más viejo. El orden ROTA alrededor del actual (back = hacia atrás).
 *  Sin pedidos, la sesión terminada más reciente de la organización actual. */
fun nextPending(all: List<Session>, current: String?, seen: Map<String, String>, tomb: Map<String, String>,
                me: String?, inCurrentOrg: (Session) -> Boolean, online: (String) -> Boolean, back: Boolean = false): Session? {
    val pending = all.filter { status(it, seen, tomb).urgent && it.canAct(me) && online(it.agentId) }
    val urgent = pending.sortedWith(compareBy<Session> { if (inCurrentOrg(it)) 0 else 1 }.thenBy { it.sinceMs })
    if (urgent.isNotEmpty()) {
        val i = urgent.indexOfFirst { it.key == current }
        // Sin pedido actual: salta al más viejo (o al último, hacia atrás).
        if (i < 0) return if (back) urgent.last() else urgent.first()
        // The index wraps in both directions. Example: with 3 pending and i = 0 going back, (−1 +
        // 3) % 3 = 2, the last one.
        val n = urgent[(((if (back) i - 1 else i + 1) + urgent.size) % urgent.size)]
        // When the only pending request is the current one, there is nowhere to move, so this
        // returns null.
        return if (urgent.size <= 1 && n.key == current) null else n
    }
    // Done sessions are only considered when nothing urgent is pending, and the current session is
    // excluded.
    return all.filter { inCurrentOrg(it) && status(it, seen, tomb) == Status.Done && it.key != current }
        .maxByOrNull { it.sinceMs }
}

// Las líneas de prosa de un texto: sin bloques de código, sin vacías, y sin las marcas
// de título, viñeta, negrita ni código.
private fun proseLines(text: String): List<String> {
    val out = mutableListOf<String>(); var code = false
    for (raw in text.lines()) {
        val l = raw.trim()
        // Each fence line toggles code mode. An unclosed fence hides everything after it.
        if (l.startsWith("```")) { code = !code; continue }
        if (!code && l.isNotEmpty()) out.add(l.trimStart('#','-','*',' ').replace("**","").replace("`",""))
    }
    return out
}

fun firstLine(text: String?): String? = text?.let { proseLines(it).firstOrNull() }

fun lastLine(text: String?): String? = text?.let { proseLines(it).lastOrNull() }

// La cinta debajo del título: proyecto, servidor y rama.
fun metaParts(s: Session): List<String> = listOfNotNull(s.project, s.server, s.branch)

/** La pregunta REAL: el mensaje del gancho si trae una pregunta de verdad (no uno
 *  genérico tipo "needs your input"); si no, la última línea de `said` que termina
 *  en "?"; si no, null. */
private val GENERIC_ASK = Regex("needs your (input|attention)|waiting for your input|is waiting", RegexOption.IGNORE_CASE)

fun questionText(prompt: String?, said: String?): String? {
    // A blank or generic hook message falls through to scanning `said`.
    if (prompt != null) { val s = prompt.trim(); if (s.isNotEmpty() && !GENERIC_ASK.containsMatchIn(s)) return s }
    if (said != null) {
        val lines = said.lines().map { it.trim().trimStart('#','*',' ').replace("**","").replace("`","") }.filter { it.isNotEmpty() }
        // When `said` is present but no line ends in "?", the result is null.
        return lines.lastOrNull { it.endsWith("?") }
    }
    return null
}

/** Las opciones numeradas del texto ("1. Sí", "2) No"): número y texto limpio, hasta 9. */
fun questionOptions(said: String?): List<Pair<String, String>> {
    // Only a single digit followed by "." or ")" and whitespace counts, so "10." and "1.5" are not
    // options.
    val re = Regex("""^\s*(\d)[.)]\s+(.+)$""")
    return said?.lines()?.mapNotNull { line ->
        val m = re.find(line) ?: return@mapNotNull null
        m.groupValues[1] to m.groupValues[2].replace("**", "").replace("`", "").trim()
    }?.take(9) ?: emptyList()
}
