/*
 * Sealed root of every list item; each item exposes a string key.
 */
package app.dorberex.desktop

sealed interface LItem { val key: String }
