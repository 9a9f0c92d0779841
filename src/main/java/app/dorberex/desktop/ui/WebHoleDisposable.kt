package app.dorberex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import app.dorberex.desktop.NativeWebView

/** Se desmonta: destruir la vista web nativa con este id. */
internal class WebHoleDisposable(private val id: Int) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition and destroys the native view with this id.
        NativeWebView.destroy(id)
    }
}
