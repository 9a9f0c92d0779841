/*
 * A list item for one group heading, with its identifier, title, several counts, a shells-in-use
 * flag, a collapsed flag and a first flag.
 */
package app.dorberex.desktop

data class LGroup(
    override val key: String,
    val group: String,
    val title: String,
    val count: Int,
    val working: Int,
    val needs: Int,
    val shells: Int,
    val shellsInUse: Boolean,
    val older: Int,
    val collapsed: Boolean,
    val first: Boolean,
    val servers: Int,
) : LItem
