/*
 * A text label item with a count, a coral flag (false by default) and an optional action (null by
 * default).
 */
package app.dorberex.desktop

data class LLabel(
    override val key: String, val text: String, val count: Int, val coral: Boolean = false,
    val action: String? = null,
) : LItem
