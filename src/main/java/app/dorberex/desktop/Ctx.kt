package app.dorberex.desktop

/** Contexto: Project, Server o Both = los dos a la vez. */
internal enum class Ctx { Project, Server, Both }
