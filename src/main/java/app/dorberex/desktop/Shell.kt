package app.dorberex.desktop

/** A shell running on an agent, as listed by a server. */
data class Shell(
    val server: String,
    val agentId: String,
    val name: String,
    val cwd: String?,
    /** The launched command line, when known. */
    val command: String?,
    val attached: Boolean,
    val createdMs: Long = 0L,
    /** Shares: the owner, null for the user's own shell. */
    val owner: String? = null,
    /** Shares: the access level granted. */
    val access: String? = null,
) {
    /** Stable identity of the row: agent and name, never the pid. */
    val key: String get() = "sh|$agentId|$name"
}
