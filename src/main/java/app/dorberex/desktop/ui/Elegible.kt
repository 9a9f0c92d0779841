package app.dorberex.desktop.ui

/** A keyed rectangle, with its centre. */
internal data class Elegible(val key: String, val x: Int, val y: Int, val w: Int, val h: Int) {
    /**
     * Integer division rounds down: x=10, w=5 gives cx 12.
     */
    val cx get() = x + w / 2
    val cy get() = y + h / 2
}
