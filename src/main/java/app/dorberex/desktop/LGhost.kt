/*
 * A list item that pairs its key with one Session.
 */
package app.dorberex.desktop

data class LGhost(override val key: String, val s: Session) : LItem
