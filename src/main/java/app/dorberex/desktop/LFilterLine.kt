package app.dorberex.desktop

/** Línea de conteo del filtro: mostradas sobre el total. */
data class LFilterLine(
    override val key: String, val shown: Int, val total: Int, val noun: String = "sesiones",
) : LItem
