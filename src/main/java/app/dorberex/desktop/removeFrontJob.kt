package app.dorberex.desktop

import kotlinx.coroutines.Job

/** Quita el job [j] de `frontJobs` solo si sigue registrado bajo [k]. */
internal fun AppState.removeFrontJob(k: String, j: Job) {
    // Identity check: a newer job already stored under k is left in place.
    if (frontJobs[k] === j) frontJobs.remove(k)
}
