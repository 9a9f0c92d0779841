/*
 * Holds a role and text, plus a nullable timestamp and kind (kind defaults to null).
 */
package app.dorberex.desktop

data class Message(val role: String, val text: String, val timestamp: String?, val kind: String? = null)
