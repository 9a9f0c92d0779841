package app.dorberex.desktop

/** One entry of a remote directory listing. */
data class RemoteEntry(val name: String, val type: String, val size: Long)
