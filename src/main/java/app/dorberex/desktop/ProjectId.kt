package app.dorberex.desktop

// Identifies a project: its key, display title, root and sub path.
data class ProjectId(
    val key: String,
    val title: String,
    val root: String?,
    val sub: String?,
)
