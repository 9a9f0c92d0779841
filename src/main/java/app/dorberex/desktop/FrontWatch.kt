/*
 * Watches one preview port across successive port listings and reports when it has restarted; all
 * remembered state resets whenever the watched port changes.
 */
package app.dorberex.desktop

import app.dorberex.protocol.PreviewPort

public class FrontWatch {
    private var port: Int = 0
    private var since: String? = null
    private var gone: Boolean = false
    private var seen: Boolean = false

    public fun on(port: Int, ports: List<PreviewPort>?): Boolean {
        if (port != this.port) {
            this.port = port
            this.since = null
            this.gone = false
            this.seen = false
        }
        val list = ports.orEmpty()
        val info = list.filter { it.port == port }
        val now = info.mapNotNull { it.since }.maxOrNull()
        val listening = list.any { it.port == port }
        if (!listening) {
            this.gone = true
            return false
        }
        // True after an absence, or when the newest since differs from the last recorded one; a
        // first sighting gives false, so since a then b gives true.
        val fresh = gone || (seen && now != null && since != null && now != since)
        this.gone = false
        this.seen = true
        if (now != null) this.since = now
        return fresh
    }
}
