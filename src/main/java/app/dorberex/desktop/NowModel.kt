package app.dorberex.desktop

/** The Now picture: sessions that need attention, the team count, finished and
 *  working sessions, and the servers that are offline. */
data class NowModel(
    val needs: List<Session>,
    val team: Int,
    val done: List<Session>,
    val working: List<Session>,
    val offline: List<ServerState>,
)
