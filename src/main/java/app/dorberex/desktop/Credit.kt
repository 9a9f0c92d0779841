package app.dorberex.desktop

import kotlinx.coroutines.CompletableDeferred
import java.io.IOException

/** Crédito de bytes: [take] gasta de [avail] y espera si no alcanza; [give] lo repone.
 *  [kill] despierta a quien espera y hace fallar los [take] siguientes. */
internal class Credit(private var avail: Int) {
    private val lock = Any()
    private var waiter: CompletableDeferred<Unit>? = null
    private var dead = false

    /** Gasta [n] bytes: espera hasta tenerlos. Error si la conexión cayó. */
    suspend fun take(n: Int) {
        while (true) {
            val w = synchronized(lock) {
                // Checked before credit, so after kill a take fails even with enough bytes
                // available.
                if (dead) throw IOException("conexión cerrada")
                // Returning inside synchronized leaves take with the bytes already deducted.
                if (avail >= n) { avail -= n; return }
                CompletableDeferred<Unit>().also { waiter = it }
            }
            w.await() // lo despierta [give] o [kill]; el bucle vuelve a probar disponibilidad
        }
    }

    fun give(n: Int) {
        // With no waiter the credit still accumulates for later takes.
        val w = synchronized(lock) { avail += n; waiter.also { waiter = null } }
        // Completed outside the lock, so the resumed taker never runs while holding it.
        w?.complete(Unit) // despierta al que espera
    }

    fun kill() {
        val w = synchronized(lock) { dead = true; waiter.also { waiter = null } }
        w?.complete(Unit)
    }
}
