/*
 * Declares three fixed tone values as an enum, with no behavior.
 */
package app.dorberex.desktop.ui

enum class KbdTone { Neutral, OnAccent, Muted }
