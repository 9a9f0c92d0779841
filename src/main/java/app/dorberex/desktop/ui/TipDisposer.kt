package app.dorberex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Hides the tip for [token] when it leaves the composition. */
internal class TipDisposer(
    private val token: Any,
    private val job: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves or restarts, not just on removal.
     */
    override fun dispose() = hide(token, job)
}
