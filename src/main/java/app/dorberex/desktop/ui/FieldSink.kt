package app.dorberex.desktop.ui

/** Receives a field's focus changes, together with the field that reports them. */
fun interface FieldSink {
    /**
     * owner tells apart fields sharing one sink; false means focus lost.
     */
    fun set(owner: Any, focused: Boolean)
}
