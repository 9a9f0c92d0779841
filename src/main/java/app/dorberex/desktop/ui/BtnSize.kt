/*
 * Three button size constants whose declaration order fixes their ordinals.
 */
package app.dorberex.desktop.ui

enum class BtnSize { Sm, Md, Lg }
