/*
 * Turns the machine's Secure Enclave support and a server's TouchInfo into UI output: a status
 * line, an optional button label and whether unlocking goes through Touch ID. Machine support is
 * checked first, and TouchInfo.kind only matters when support is Ready. A null return means there
 * is nothing to show. The server name is only used in the status line.
 */
package app.dorberex.desktop

import app.dorberex.protocol.SeSupport

object TouchText {
    /** Frase de estado para el panel. */
    fun line(support: SeSupport, t: TouchInfo, server: String): String? = when (support) {
        SeSupport.NotMac -> "En esta computadora se aprueba desde el iPhone"
        SeSupport.NoSecureEnclave -> "Esta Mac no tiene Secure Enclave: se aprueba desde el iPhone"
        SeSupport.NoLibrary -> "Esta versión de la app no trae Touch ID: se aprueba desde el iPhone"
        SeSupport.Ready -> when (t.kind) {
            TouchKind.Active -> "Touch ID activo"
            TouchKind.NotRegistered -> "Touch ID no registrado en $server"
            TouchKind.Replace -> "$server tiene otra llave de esta Mac: aprobá " +
                "desde el iPhone una vez y activá Touch ID de nuevo"
            TouchKind.Unsupported -> "Este servidor todavía no acepta Touch ID " +
                "de la Mac (se actualiza solo)"
            TouchKind.Canceled -> "Cancelaste Touch ID"
            // The server's message is appended only when detail is non-null; with detail "timeout"
            // the line ends in ": timeout".
            TouchKind.Failed -> "Touch ID no anduvo en $server" +
                (t.detail?.let { ": $it" } ?: "")
            TouchKind.Unknown -> null
        }
    }

    /**
     * Null hides the button. Unknown and NotRegistered offer activation, Canceled and Failed offer
     * a retry, and Active, Replace, Unsupported and any support other than Ready show nothing.
     */
    fun button(support: SeSupport, t: TouchInfo): String? = when (support) {
        SeSupport.Ready -> when (t.kind) {
            TouchKind.Unknown -> "Activar Touch ID"
            TouchKind.NotRegistered -> "Activar Touch ID"
            TouchKind.Canceled, TouchKind.Failed -> "Usar Touch ID"
            TouchKind.Active, TouchKind.Replace, TouchKind.Unsupported -> null
        }
        else -> null
    }

    /** Si el desbloqueo pasa por Touch ID (Secure Enclave) en este servidor. */
    fun usesTouchId(support: SeSupport, t: TouchInfo): Boolean =
        support == SeSupport.Ready &&
            t.kind != TouchKind.Unsupported &&
            t.kind != TouchKind.Replace
}
