package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/** A started session request with its observable [closed] and [tick] state
 *  and the [job] tied to it. */
class StartInfo(
    val ref: String, val agent: String, val agentName: String,
    val cwd: String, val withPrompt: Boolean, val at: Long,
) {
    /**
     * Compose state, so views reading closed or tick recompose when they change.
     */
    var closed by mutableStateOf(false)
    var tick by mutableStateOf(0)
    /**
     * Plain field; setting it recomposes nothing.
     */
    internal var job: Job? = null
}
