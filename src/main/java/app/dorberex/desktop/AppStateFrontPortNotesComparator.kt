package app.dorberex.desktop

/** Ordena primero las previews del puerto que se está viendo. */
internal class FrontPortNotesComparator(private val shown: Int?) : Comparator<OpenPreview> {
    override fun compare(a: OpenPreview, b: OpenPreview): Int {
        val aFront = if (shown != null && a.port == shown) 0 else 1
        val bFront = if (shown != null && b.port == shown) 0 else 1
        // Non-shown ports compare equal, so a stable sort keeps their order.
        return compareValues(aFront, bFront)
    }
}
