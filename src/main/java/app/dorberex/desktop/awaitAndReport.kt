package app.dorberex.desktop

import kotlinx.coroutines.CompletableDeferred

/**
 * Avisa a [onDone] el resultado de [d] solo si [w] sigue siendo [what];
 * si no, avisa `false` sin esperar.
 */
internal suspend fun awaitAndReport(
    onDone: (Boolean) -> Unit,
    w: Triple<String, String, String>,
    what: Triple<String, String, String>,
    d: CompletableDeferred<Boolean>,
) {
    // If the triples differ, d is never awaited and its result is dropped.
    if (w == what) onDone(d.await()) else onDone(false)
}
