package app.dorberex.desktop

import app.dorberex.protocol.AgentUpdateInfo
import app.dorberex.protocol.Hijo
import app.dorberex.protocol.PreviewPort
import app.dorberex.protocol.ShareInfo
import kotlinx.serialization.json.JsonObject

/** The desktop Session view-model: the wire list item plus the live state the rich UI needs
 *  (liveness, control/enCadena, hijos, pin, update, prompt, ports, server). */
data class Session(
    val server: String,
    val agentId: String,
    val id: String,
    val title: String,
    val project: String?,
    val branch: String?,
    val account: String?,
    val last: String?,
    val live: String?,
    val cost: Double?,
    val cwd: String? = null,
    val tokens: Long = 0L,
    val lastPrompt: String? = null,
    val prompt: String? = null,
    val agent: String = "claude",
    val share: ShareInfo? = null,
    val control: String? = null,
    val liveSince: String? = null,
    val liveReason: String? = null,
    val firstPrompt: String? = null,
    val summary: String? = null,
    val name: String? = null,
    val pinned: Boolean = false,
    val active: Boolean = false,
    val supersededBy: String? = null,
    val orphan: Boolean = false,
    // Timestamps default to the parsed ISO strings above.
    val lastMs: Long = parseIsoMs(last),
    val sinceMs: Long = parseIsoMs(liveSince),
    val git: JsonObject? = null,
    val ports: List<PreviewPort>? = null,
    val update: AgentUpdateInfo? = null,
    val hijos: List<Hijo> = emptyList(),
    val pinnedBy: String? = null,
    val enCadena: Boolean = false,
    val bypass: String? = null,
) {
    /**
     * Joins agentId and id, so the same session id reported under two agents yields two distinct
     * keys; for example, agent "a1" with id "s9" gives "a1|s9".
     */
    val key: String get() = "$agentId|$id"

    /**
     * Reads the plain branch field, never the git object, and is null whenever branch is null.
     */
    val gitBranch: String?
        get() = branch
}
