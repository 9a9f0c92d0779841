package app.dorberex.desktop

/** Los campos por los que se agrupan los objetivos del encargo. */
enum class Facet { Server, Agent, Project, Owner }
