/*
 * Holds fixed heights in dp for title, tab, header, row and bar elements, reused across layouts.
 */
package app.dorberex.desktop.ui

import androidx.compose.ui.unit.dp

// Shared control heights.
object Sz {
    val titleRow = 38.dp
    val tab = 30.dp
    val header = 44.dp
    val row = 44.dp
    val sideRow = 28.dp
    val group = 32.dp
    val section = 28.dp
    val filters = 32.dp
    val fleet = 24.dp
    val status = 24.dp
}
