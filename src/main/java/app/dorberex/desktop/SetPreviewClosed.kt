package app.dorberex.desktop

/**
 * Pinta la previa cerrada, dejando el motivo como explicación — salvo que el motivo sea
 * simplemente "cerrada".
 */
internal fun OpenPreview.setClosed(why: String) {
    state = "closed"
    // A plain "cerrada" reason keeps whatever note was already set.
    if (why != "cerrada") note = why
}
