package app.dorberex.desktop

import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.StartProgress
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Sigue el arranque de un agente en esta misma tab con [AgentStart.follow];
 *  cuando aparece la sesión nueva, la pestaña ocupa ese mismo lugar. */
internal suspend fun followStart(st: StartInfo, appState: AppState, tab: Tab, server: ServerState) {

    val outcome = AgentStart.follow(
        startedRef = st.ref,
        call = { p -> (server.channel ?: throw RpcException("sin conexión"))
            .call("agent.started", p) },
        known = { id -> appState.sessions.any { it.agentId == server.saved.agentId && it.id == id } },

        refresh = { appState.reload(server) },
        onTick = { st.tick++ },
        at = st.at, now = { System.currentTimeMillis() },
    )
    when (outcome) {
        is AgentStart.Outcome.Found -> {

            // If the session is not in the list, the starting tab stays open.
            val openedTab = appState.sessions.firstOrNull { it.agentId == server.saved.agentId && it.id == outcome.sessionId } ?: return
            val open = appState.tabs.contains(tab)
            if (!open) return // se cerró mientras tanto

            // Index and active state are read before closeTab, which removes the tab and may
            // change the active one.
            val i = appState.tabs.indexOf(tab)
            val wasActive = appState.active == tab
            st.job = null // el follower terminó: nada más que cancelar al cerrar
            appState.closeTab(tab) // la tab de "arrancando" se va...

            val key = "s:" + openedTab.id
            // Reuses an existing tab for this session; coerceIn keeps the saved index within the
            // shrunken list.
            val t = appState.tabFor(key) ?: Tab(key, openedTab.agentId, openedTab.server, openedTab.title, openedTab, null).also { appState.tabs.add(i.coerceIn(0, appState.tabs.size), it) } // ...y la sesión nueva entra en la misma posición
            if (wasActive) appState.focus(t)
            appState.showTerminal(t)

            appState.setOkNote(AgentStart.opened(st.agentName, openedTab.title))
        }
        AgentStart.Outcome.Closed -> {
            st.closed = true
            // Only a tab with a terminal is ended.
            if (tab.term != null) appState.endTerm(tab, "${st.agentName} se cerró")
        }
        // Expired leaves the tab untouched.
        AgentStart.Outcome.Expired -> Unit
    }
}
