package app.dorberex.desktop

import app.dorberex.protocol.Manage
import app.dorberex.protocol.OrgView
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.ShareInfo

/**
 * Las reglas de quién entra a la pestaña **Archivos** y hasta dónde. Sin organización
 * pasa todo; con ella el alcance lo fija el rol de la [OrgView].
 */
object FilesAccess {
    /** El filesystem del server queda solo para administradores y dueños de la organización. */
    fun canServer(view: OrgView?): Boolean = view == null || view.role == "admin" || view.role == "owner"

    /**
     * ¿Se está en la raíz (o fuera de ella)? Entonces no hay a dónde subir.
     */
    fun atRoot(path: String, root: String?): Boolean {
        // "/" always counts as the root, even when no root is set.
        if (path == "/") return true
        if (root == null) return false
        val r = root.trimEnd('/')
        // A path outside the root also counts as root, so going up never leaves it. With root
        // "/srv/app/": "/srv/app" gives true, "/srv/other" gives true, "/srv/app/x" gives false.
        return path.trimEnd('/') == r || !path.startsWith("$r/")
    }

    /** ¿La ruta está dentro de la raíz? Sin raíz, todo lo está. */
    fun within(target: String, root: String?): Boolean =
        root == null || target.trimEnd('/') == root.trimEnd('/') || target.startsWith(root.trimEnd('/') + "/")

    private fun admin(role: String?): Boolean = role == "admin" || role == "owner"

    /**
     * Alcance de la pestaña sobre una sesión. null = sin acceso.
     */
    fun session(view: OrgView?, info: ShareInfo?, cwd: String?): FilesScope? = when {
        // Without share info or an org view, nothing is restricted.
        info == null || view == null -> FilesScope.ALL
        // Readers get no access, whatever the share grants.
        view.role == "reader" -> null
        admin(view.role) -> FilesScope.ALL
        // un miembro queda en la carpeta de la sesión; escribir exige `use`
        info.access == null || cwd.isNullOrBlank() -> null
        else -> FilesScope(scoped = true, write = info.access == "use")
    }

    /**
     * Forbidden errors show the server message, or the default text, with any trailing period
     * removed. Other errors are prefixed with `what` and ": " when `what` is non-null.
     */
    fun errorText(e: RpcException, what: String? = null): String = if (e.code == "forbidden") {
        (e.message ?: "con la organización, Archivos llega solo a la carpeta de tus sesiones").trimEnd('.')
    } else {
        listOfNotNull(what, Manage.errorText(e)).joinToString(": ")
    }

    /** El texto que usan los botones de elegir carpeta cuando no se puede explorar. */
    const val BROWSE_FORBIDDEN =
        "Elegir… recorre solo las carpetas de tus sesiones: escribí la ruta a mano."
}
