/*
 * The Touch ID states one server can be in, as the UI shows them.
 */
package app.dorberex.desktop

enum class TouchKind { Unknown, Active, NotRegistered, Replace, Unsupported, Canceled, Failed }
