package app.dorberex.desktop

/**
 * Reloads [s] and then refetches its requests.
 */
internal suspend fun desdeCeroReloadAndFetch(appState: AppState, s: ServerState) {
    // `reload` finishes before requests are fetched.
    appState.reload(s)
    appState.fetchEncargos(s)
}
