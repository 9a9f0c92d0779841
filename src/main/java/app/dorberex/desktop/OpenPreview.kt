package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dorberex.protocol.PreviewTunnel

/** One open link-preview tab: a local tunnel to a port on the agent's side.
 *  The WebView loads [url], a loopback address on this machine. */
class OpenPreview(
    val agentId: String,
    val server: String,
    val sessionId: String,
    val title: String,
    val port: Int,
    val addr: String,
    val path: String?,
) {
    /**
     * Stays 0 until the tunnel has a local port, so url built before then points at port 0.
     */
    var localPort by mutableStateOf(0)         // the WebView points here once set
    /**
     * Backed by Compose state, so changing it recomposes whatever reads it.
     */
    var state by mutableStateOf("opening")
    var note by mutableStateOf<String?>(null)
    internal var fwd: PreviewForwarder? = null

    /** The local URL the preview is loaded from. */
    val url: String get() = PreviewTunnel.localUrl(localPort, path)

    /** Whether this tab is the one showing in the right pane. */
    var front by mutableStateOf(false)
}
