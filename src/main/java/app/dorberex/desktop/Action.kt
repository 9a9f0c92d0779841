/*
 * Defines every command of the app as an enum entry holding its menu title, an optional shortcut
 * written with modifier glyphs, and the name of the menu it goes under. Entries are grouped by
 * menu, with a few added out of place at the end, so any code walking entries sees that
 * declaration order. The companion turns the shortcut strings into Chord values once, through
 * parseChord, and exposes them as a map keyed by action.
 */
package app.dorberex.desktop

/**
 * Las acciones de la app, con su título, su atajo (si tiene) y el menú donde van.
 */
enum class Action(val title: String, val keys: String?, val menu: String) {
    // Ir
    Palette("Ir a…", "⌘K", menu = "Ir"),
    Now("Ahora", "⌘1", menu = "Ir"),
    Next("Siguiente que te necesita", "⌘J", menu = "Ir"),
    Prev("Anterior que te necesita", "⇧⌘J", menu = "Ir"),
    Back("Atrás", "⌘[", menu = "Ir"),
    Forward("Adelante", "⌘]", menu = "Ir"),
    PrevTab("Pestaña anterior", "⌥⌘←", menu = "Ir"),
    NextTab("Pestaña siguiente", "⌥⌘→", menu = "Ir"),
    GoRequest("Ir al pedido", "⌥⌘↑", menu = "Ir"),
    FocusSidebar("Barra lateral", "⌃⌘1", menu = "Ir"),
    FocusList("Lista", "⌃⌘2", menu = "Ir"),
    FocusContent("Contenido", "⌃⌘3", menu = "Ir"),

    // Edición
    Search("Buscar sesiones", "⌘L", menu = "Edición"),

    // Archivo
    NewShell("Nueva shell", "⌘T", menu = "Archivo"),
    StartAgent("Abrir un agente…", "⌘N", menu = "Archivo"),
    CloseTab("Cerrar pestaña", "⌘W", menu = "Archivo"),
    /**
     * With null keys this action has no shortcut and is left out of chords; Updates is the same.
     */
    AddServer("Agregar servidor…", null, menu = "Archivo"),

    // Vista
    ToggleSidebar("Ocultar barra lateral", "⌃⌘S", menu = "Visualización"),
    ToggleList("Ocultar lista", "⌃⌘L", menu = "Visualización"),
    ViewAll("Todas", "⌥⌘1", menu = "Visualización"),
    ViewWorking("Trabajando", "⌥⌘2", menu = "Visualización"),
    ViewPinned("Fijadas", "⌥⌘3", menu = "Visualización"),
    ViewShells("Shells", "⌥⌘4", menu = "Visualización"),
    ToggleMode("Alternar Terminal y Resultado", "⌘E", menu = "Visualización"),
    Files("Archivos", "⌘O", menu = "Visualización"),
    FontUp("Agrandar la letra de la terminal", "⌘+", menu = "Visualización"),
    FontDown("Achicar la letra de la terminal", "⌘-", menu = "Visualización"),
    FontReset("Tamaño real de la letra", "⌘0", menu = "Visualización"),
    UiBigger("Agrandar la interfaz", "⌥⌘+", menu = "Visualización"),
    UiSmaller("Achicar la interfaz", "⌥⌘-", menu = "Visualización"),
    UiReset("Interfaz a tamaño real", "⌥⌘0", menu = "Visualización"),

    // Sesión
    Permit("Permitir", "⌘↩", menu = "Sesión"),
    Reject("Rechazar", "⌘⌫", menu = "Sesión"),
    Reply("Responder…", "⌘R", menu = "Sesión"),
    ReadRequest("Leer el pedido", "⌘I", menu = "Sesión"),
    Interrupt("Interrumpir", "⌘.", menu = "Sesión"),
    Share("Compartir…", "⌥⌘S", menu = "Sesión"),
    Rename("Renombrar…", "⇧⌘R", menu = "Sesión"),
    Archive("Archivar", "⌃⌘A", menu = "Sesión"),
    CopyResume("Copiar comando para retomar", "⇧⌘C", menu = "Sesión"),
    Unlock("Desbloquear los servidores de los pedidos", "⌥⌘U", menu = "Sesión"),

    // Archivo
    HideWindow("Cerrar la ventana", "⇧⌘W", menu = "Archivo"),

    // Ir
    Team("Equipo", "⇧⌘E", menu = "Ir"),

    // Ayuda
    Shortcuts("Atajos de teclado", "⌘/", menu = "Ayuda"),
    Updates("Buscar actualizaciones…", null, menu = "Ayuda"),
    Report("Reportar un error o una mejora…", "⌥⌘R", menu = "Ayuda"),

    // Sesión
    OpenBackground("Abrir en segundo plano", "⌥↩", menu = "Sesión");

    companion object {
        /**
         * Computed on first read and then reused. Only actions whose keys are non-null and
         * accepted by parseChord get an entry, so a lookup returns null for the rest. Since each
         * map key is a distinct enum entry, two actions sharing the same shortcut text would both
         * be kept.
         */
        val chords: Map<Action, Chord> by lazy {
            entries.mapNotNull { action ->
                val keys = action.keys ?: return@mapNotNull null
                // A null from parseChord drops just this action instead of failing the whole map.
                parseChord(keys)?.let { action to it }
            }.toMap()
        }
    }
}
