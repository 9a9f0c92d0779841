package app.dorberex.desktop

import app.dorberex.protocol.EncargoPrefs

/** Lee las preferencias de encargos de la organización abierta (o sin organización si no hay ninguna). */
suspend fun AppState.requestEncargoPrefs(): EncargoPrefs = prefsClient().ver(orgView?.org)
