/*
 * Wraps one nullable snippet string, compared by value as a data class.
 */
package app.dorberex.desktop

data class Match(val snippet: String?)
