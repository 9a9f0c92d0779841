package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.Agents
import app.dorberex.desktop.AppState

@Composable
private fun Filters(state: AppState) {
    val p = state.prefs
    val sessions = state.orgSessions()
    val servers = state.orgServers()
    // Filtros: Servidor siempre; Agente y Proyecto salvo en la vista de shells; Dueño sólo en Equipo.
    val dims = ArrayList<Dim>()
    // Selected labels keep only ids that still match a server, while the toggle and the chip state
    // still use the full p.servers set.
    dims.add(Dim("Servidor", p.servers.mapNotNull { id -> servers.find { it.saved.agentId == id }?.saved?.name }, servers.map { it.saved.agentId to it.saved.name }, p.servers,
        { id -> state.updatePrefs { u -> if (u.servers.contains(id)) u.copy(servers = u.servers - id) else u.copy(servers = u.servers + id) } }, { state.updatePrefs { it.copy(servers = emptySet()) } }))
    if (p.view != "shells") {
        // Agents are ordered by how many sessions use them, most first. "shell" is always appended
        // last, whether or not any session uses it.
        val agentsList = (sessions.map { it.agent }.distinct()
            .sortedByDescending { a -> sessions.count { it.agent == a } } + "shell")
        dims.add(Dim("Agente", p.agents.map { if (it == "shell") "Shells" else Agents.name(it) }, agentsList.map { it to (if (it == "shell") "Shells" else Agents.name(it)) }, p.agents,
            { id -> state.updatePrefs { u -> if (u.agents.contains(id)) u.copy(agents = u.agents - id) else u.copy(agents = u.agents + id) } }, { state.updatePrefs { it.copy(agents = emptySet()) } },
            { id -> AgentIcon(id) }))
        // maxOf cannot hit an empty list, because every project came from some session. Projects
        // are ordered by their most recent lastMs.
        val projects = sessions.mapNotNull { it.project }.distinct().sortedByDescending { pr -> sessions.filter { it.project == pr }.maxOf { it.lastMs } }
        dims.add(Dim("Proyecto", p.projects.toList(), projects.map { it to it }, p.projects,
            { id -> state.updatePrefs { u -> if (u.projects.contains(id)) u.copy(projects = u.projects - id) else u.copy(projects = u.projects + id) } }, { state.updatePrefs { it.copy(projects = emptySet()) } }))
        // Dueño sólo en Equipo; top-level, junto a Servidor/Agente/Proyecto.
        if (state.orgView != null) {
            // The first value is the id kept in prefs, and the second is the label shown.
            val opts = listOf("mine" to "Mías", "shared" to "Compartidas conmigo", "team" to "Del equipo")
            dims.add(Dim("Dueño", p.owners.mapNotNull { o -> opts.find { it.first == o }?.second }, opts, p.owners,
                { id -> state.updatePrefs { u -> if (u.owners.contains(id)) u.copy(owners = u.owners - id) else u.copy(owners = u.owners + id) } },
                { state.updatePrefs { it.copy(owners = emptySet()) } }))
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth().height(Sz.filters).padding(horizontal = 12.dp)) { FilterChipRow(dims, maxWidth) }
}
