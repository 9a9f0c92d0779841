package app.dorberex.desktop

/** Guarda en el servidor el texto de preferencias de encargo, en la
 *  organización vigente si la hay.
 */
internal suspend fun AppState.saveEncargoPrefsCall(text: String): app.dorberex.protocol.EncargoPrefs =
    prefsClient().guardar(text, orgView?.org)
