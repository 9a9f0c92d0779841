package app.dorberex.desktop

/** Full terminal reset sequence (ESC c = RIS). */
private val RESET = "\u001bc".encodeToByteArray()
