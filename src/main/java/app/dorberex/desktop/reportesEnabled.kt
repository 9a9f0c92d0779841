package app.dorberex.desktop

/**
 * Consulta al conector si los reportes están habilitados.
 */
internal suspend fun AppState.reportesEnabled(): Boolean = reportes.enabled()
