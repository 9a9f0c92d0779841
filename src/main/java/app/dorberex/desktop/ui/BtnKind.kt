/*
 * Enumerates five button kinds; declaration order fixes each constant's ordinal.
 */
package app.dorberex.desktop.ui

enum class BtnKind { Primary, Secondary, Destructive, DestructiveFilled, Ghost }
