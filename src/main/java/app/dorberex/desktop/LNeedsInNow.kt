/*
 * A keyed list item that holds a single count, n.
 */
package app.dorberex.desktop

data class LNeedsInNow(override val key: String, val n: Int) : LItem
