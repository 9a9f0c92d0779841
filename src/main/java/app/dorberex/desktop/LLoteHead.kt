package app.dorberex.desktop

/** Cabecera de un lote. */
data class LLoteHead(override val key: String, val id: String, val titulo: String, val n: Int) : LItem
