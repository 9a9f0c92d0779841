package app.dorberex.desktop

// Identifies a project: its key, display title, root and sub path.
internal data class ProjectId(
    val key: String,
    val title: String,
    val root: String?,
    val sub: String?,
)
