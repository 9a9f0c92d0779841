package app.dorberex.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Lo que el hub dice de la organización elegida. Llega como JSON y se lee con
 * `Json { ignoreUnknownKeys = true }.decodeFromJsonElement<OrgView>(…)`.
 */
@Serializable
data class OrgView(
    val org: String,
    val name: String,
    /** Mi id de usuario en la organización ("me"). */
    val sub: String? = null,
    /** "owner", "admin", "member" o "reader". */
    val role: String? = null,
    /** Historial firmado de la organización; la primera entrada trae `signedBy`. */
    val history: List<JsonElement> = emptyList(),
    /** Dispositivos que esperan que un admin los apruebe. */
    val deviceRequests: List<JsonObject> = emptyList(),
    val invites: List<OrgInvite> = emptyList(),
    /** Servidores de la organización que este dispositivo alcanza. */
    val servers: List<OrgServer> = emptyList(),
    val serverAccounts: List<ServerAccount>? = null,
) {
    /** Admin o dueño: puede pedir tokens de alta y ver todo. */
    val admin: Boolean get() = role == "admin" || role == "owner"
}

/** Una invitación; [accepted] (ms) queda puesto cuando la persona la aceptó y falta aprobarla. */
@Serializable
data class OrgInvite(val email: String? = null, val accepted: Long? = null)

/** Un servidor de la organización. */
@Serializable
data class OrgServer(val agentId: String, val name: String = agentId)

/** La cuenta de un servidor, por su alias corto, y si está en línea. */
@Serializable
data class ServerAccount(val shortAlias: String, val isOnline: Boolean = false)

/** Una organización de la que soy parte; [member] falso = espera aprobación. */
@Serializable
data class Membership(val org: String, val name: String, val member: Boolean = true)

/** Una persona del equipo (en un pedido de alta, una invitación o la lista de miembros). */
@Serializable
data class TeamPerson(val sub: String, val name: String? = null, val email: String? = null)

/** Error del hub al hablar de la organización; [message] se muestra tal cual. */
class OrgException(message: String) : Exception(message)

object Team {
    /** Lo que espera a un admin: dispositivos por aprobar e invitaciones ya aceptadas. */
    fun pending(v: OrgView): Int = v.deviceRequests.size + v.invites.count { it.accepted != null }
}
