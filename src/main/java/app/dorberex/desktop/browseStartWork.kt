package app.dorberex.desktop

import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.Manage
import app.dorberex.protocol.RpcException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lista una carpeta remota para el [StartBrowse] del formulario (chip
 * "Elegir…") con `fs.list`. Si falla, pide acceso o deja una nota con
 * el motivo.
 */
internal suspend fun AppState.browseStartWork(f: StartForm, path: String) {
    // A missing server, server state or channel returns without touching f.browse.
    val server = f.server ?: return
    val s = serverOf(server) ?: return
    val ch = s.channel ?: return
    // The loading state is replaced by the result, or cleared to null on RpcException.
    f.browse = StartBrowse(path, loading = true)
    try {
        val (p, dirs) = AgentStart.parseDirs(
            ch.call("fs.list", buildJsonObject { put("path", path) }),
        )
        // solo si el formulario sigue apuntando al mismo equipo
        if (f.server == s.saved.agentId) f.browse = StartBrowse(p, dirs)
    } catch (e: RpcException) {
        f.browse = null
        val w = "ver las carpetas de ${s.saved.name}"
        // If askAccess returns true the note is cleared; its lambda retries with the same path.
        if (askAccess(s, e, w) { browseStart(f, path) }) f.note = null
        else if (e.code == "forbidden")
            f.note = "Elegir… recorre solo las carpetas de tus sesiones: escrib\u00ed la ruta a mano."
        else f.note = "\u2717 ${Manage.errorText(e)}"
    }
}
