package app.dorberex.desktop

import java.net.URI
import java.util.Locale

public object FrontUrl {
    private val loopbackHosts = setOf("localhost", "127.0.0.1")

    public fun parse(raw: String?): String? {
        val s = raw?.trim() ?: return null
        if (s.isEmpty()) return null
        val uri = runCatching { URI(s) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "http") return null
        if (uri.rawUserInfo != null) return null
        if (uri.host?.lowercase(Locale.ROOT) !in loopbackHosts) return null
        // URI reports -1 when no port is written, so an explicit port is required.
        val p = uri.port
        if (p !in 1..65535) return null
        return s
    }
}
