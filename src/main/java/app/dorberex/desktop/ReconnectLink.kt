package app.dorberex.desktop

// Si la pestaña sigue reconectando, agrega que lo escrito no se manda.
internal fun updateReconnectLink(tab: Tab) {
    // Prefix match also covers the longer text, so repeat calls change nothing.
    if (tab.link?.startsWith("◌ Reconectando…") == true) {
        tab.link = "◌ Reconectando… · lo que escribas no se manda"
    }
}
