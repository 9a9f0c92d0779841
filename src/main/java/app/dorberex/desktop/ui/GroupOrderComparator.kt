package app.dorberex.desktop.ui

/** Orden de grupos: por la posición de la primera entrada de [groups] con la misma clave. Una clave
 *  que no está en [groups] cuenta como -1 y va delante. */
class GroupOrderComparator(
    private val groups: List<Map.Entry<*, *>>,
) : Comparator<Any> {
    /**
     * Both arguments must be Map.Entry or the cast throws, and each comparison scans groups
     * linearly.
     */
    override fun compare(a: Any, b: Any): Int {
        val ga = (a as Map.Entry<*, *>).key
        val gb = (b as Map.Entry<*, *>).key
        val ia = groups.indexOfFirst { it.key == ga }
        val ib = groups.indexOfFirst { it.key == gb }
        return ia.compareTo(ib)
    }
}
