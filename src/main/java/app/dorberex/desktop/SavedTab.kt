package app.dorberex.desktop

import kotlinx.serialization.Serializable

/** One saved tab. */
@Serializable
data class SavedTab(
    val agentId: String,
    val session: String? = null,
    val shell: String? = null,
    /** Name of the tab's mode. */
    val mode: String = "terminal",
    val active: Boolean = false,
)
