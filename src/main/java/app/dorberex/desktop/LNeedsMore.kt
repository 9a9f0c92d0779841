/*
 * A keyed list item that holds one count, n, as a type distinct from LNeedsInNow.
 */
package app.dorberex.desktop

data class LNeedsMore(override val key: String, val n: Int) : LItem
