package app.dorberex.desktop

/**
 * Start-dialog directory browser state.
 */
data class StartBrowse(
    val path: String,
    val dirs: List<String> = emptyList(),
    val loading: Boolean = false,
)
