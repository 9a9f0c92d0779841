@file:OptIn(InternalComposeUiApi::class)

package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Compose keeps the scene's context internal; its JVM accessor is public, so it is read from there. */
@Suppress("UNCHECKED_CAST")
private val LocalSceneContext = Class.forName("androidx.compose.ui.scene.ComposeSceneContext_skikoKt")
    .getMethod("getLocalComposeSceneContext").invoke(null) as ProvidableCompositionLocal<ComposeSceneContext?>

/**
 * Menus and pop-ups open in windows of their own (App.kt). Compose draws a pop-up at its window's screen density,
 * but sizes and places that window with the density where the pop-up opens, which inside [MainV2] carries the
 * interface size: at 115 % a menu's window was too small for the menu. Here the pop-ups' layers take the screen's.
 */
@Composable
internal fun PopupsAtScreenDensity(content: @Composable () -> Unit) {
    val scene = LocalSceneContext.current
    val screen = LocalDensity.current
    val layers = remember(scene, screen) { scene?.let { ScreenDensityLayers(it, screen) } }
    CompositionLocalProvider(LocalSceneContext provides layers, content = content)
}

private class ScreenDensityLayers(private val scene: ComposeSceneContext, private val screen: Density) : ComposeSceneContext by scene {
    override fun createLayer(density: Density, layoutDirection: LayoutDirection, focusable: Boolean, consumePointerInputOutside: Boolean) =
        object : ComposeSceneLayer by scene.createLayer(screen, layoutDirection, focusable, consumePointerInputOutside) {
            override var density: Density
                get() = screen
                set(_) {}
        }
}
