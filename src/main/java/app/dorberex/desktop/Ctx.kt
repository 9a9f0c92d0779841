package app.dorberex.desktop

/** Contexto: Project, Server o Both = los dos a la vez. */
enum class Ctx { Project, Server, Both }
