package app.dorberex.desktop

import kotlinx.serialization.json.JsonObject

/**
 * Returns a lambda, so quickJson runs per session only when invoked.
 */
internal fun AppState.quickChoice(): (Session) -> JsonObject = { sess -> quickJson(sess) }
