package app.dorberex.desktop

import androidx.compose.runtime.Composable
import app.dorberex.desktop.ui.MainV2
import app.dorberex.desktop.ui.PopupsAtScreenDensity

/** El contenido de la ventana principal. La interfaz clásica no tiene pantalla propia: las dos dibujan [MainV2]. */
@Composable
fun MainScreen(state: AppState) = PopupsAtScreenDensity { MainV2(state) }
