package app.dorberex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Hides the tip for [token] when it leaves the composition. */
internal class TipDisposer(
    private val token: Any,
    private val jobDelegate: MutableState<Any?>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves or restarts, not just on removal.
     */
    override fun dispose() = tipHide(token, jobDelegate)
}
