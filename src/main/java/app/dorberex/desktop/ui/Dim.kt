package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable

/** A labelled group of values with its selection, toggle and clear actions, and an optional icon per value. */
internal class Dim(
    val label: String,
    val values: List<String>,
    val options: List<Pair<String, String>>,
    val selected: Set<String>,
    val toggle: (String) -> Unit,
    val clear: () -> Unit,
    val icon: (@Composable (String) -> Unit)? = null,
)
