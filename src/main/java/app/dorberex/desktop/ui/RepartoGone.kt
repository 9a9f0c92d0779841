package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenido de la hoja cuando el reparto ya no existe: sólo un aviso. */
internal val repartoGoneContent: @Composable ColumnScope.() -> Unit = {
    Text("Este reparto ya no est\u00e1 (se olvida al d\u00eda).", style = T.callout)
}
