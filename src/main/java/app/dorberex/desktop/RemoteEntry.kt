package app.dorberex.desktop

/** One entry of a remote directory listing; [path] is its full path when the listing gives one. */
data class RemoteEntry(val name: String, val type: String, val size: Long, val path: String = "") {
    val isDir: Boolean get() = type == "dir"
}
