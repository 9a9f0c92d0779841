/*
 * Lists the four results a tunnel attempt can report.
 */
package app.dorberex.desktop

enum class TunnelOutcome { Open, Busy, NeedsAccess, Failed }
