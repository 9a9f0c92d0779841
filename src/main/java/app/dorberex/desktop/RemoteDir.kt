/*
 * Pairs a remote directory's path with the entries its listing returned.
 */
package app.dorberex.desktop

data class RemoteDir(val path: String, val entries: List<RemoteEntry>)
