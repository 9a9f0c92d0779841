package app.dorberex.desktop

import kotlinx.serialization.Serializable

/** One saved server entry. */
@Serializable
data class SavedServer(
    val hub: String,
    val agentId: String,
    val agentNoisePublic: String,
    val name: String,
    val org: String? = null,
)
