package app.dorberex.desktop

import kotlinx.coroutines.Job

/**
 * Espera a que [job] termine y, si dejó una explicación ([actionNote]), la muestra como nota del
 * mapa ([mapaNote]). Suspende, por eso corre en su propia coroutine.
 */
suspend fun AppState.showNoteAfterJoin(job: Job) {
    // join returns normally even if the job failed, so its note still shows.
    job.join()
    actionNote?.let { mapaNote = it }
}
