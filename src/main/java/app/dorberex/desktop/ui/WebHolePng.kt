package app.dorberex.desktop.ui

import kotlinx.coroutines.CompletableDeferred

/** Espera a que llegue el png. */
internal suspend fun webHolePng(got: CompletableDeferred<ByteArray?>): ByteArray? =
    got.await()
