/*
 * When disposed, tells the sink, if there is one, that the owning field is no longer focused.
 */
package app.dorberex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

internal class FieldDisposer(
    private val sink: FieldSink?,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        sink?.set(owner, false)
    }
}
