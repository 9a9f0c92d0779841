/*
 * Checks that Notifier raises a tray notification only when one of the user's own sessions newly
 * needs them. A ServerState built straight from a SavedServer gets successive listings through
 * putSessions, and a collector on Notifier.tray.notificationFlow records what comes out. Each
 * listing repeats sessions 1 to 3, and only changes of state between listings count. Session 3 is
 * shared by another owner, so it never produces a notification.
 */
package app.dorberex.desktop

import androidx.compose.ui.window.Notification
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

/** A listed session that starts asking, asks a question or ends its turn is notified once; others' sessions are not. */
class NotifierTest {
    companion object { init { freshHome() } }

    /**
     * The server is never paired or connected; its sessions are made by hand from JSON.
     */
    private val srv = ServerState(SavedServer("localhost:9", "a1", "k", "demo"))

    private fun ses(id: String, live: String, reason: String? = null, owner: String? = null) = parseSession(srv, buildJsonObject {
        put("id", id); put("title", "tarea $id"); put("live", live); put("liveSince", "2026-01-01T00:00:00Z")
        put("liveReason", reason); put("prompt", "Claude needs your permission to use Bash")
        if (owner != null) put("share", buildJsonObject { put("owner", owner); put("access", "view") })
    })!!

    @Test
    fun statusChangesThatNeedYouAreNotified() {
        val got = mutableListOf<Notification>()
        // Unconfined: the tray's rendezvous hand-off reaches this collector before sendNotification returns.
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.launch(Dispatchers.Unconfined) { Notifier.tray.notificationFlow.collect { got += it } }
        val st = AppState()
        // Session 1 gets the reason "done" whenever it is waiting; session 3 always carries a
        // share owned by "ana".
        fun put(one: String, two: String, three: String, reason: String? = null) =
            st.putSessions(srv, listOf(ses("1", one, if (one == "waiting") "done" else null), ses("2", two, reason), ses("3", three, owner = "ana")))
        put("working", "working", "working")
        assertEquals(emptyList(), got, "the first listing is not news")
        // Session 1 goes working to permission and gives the first notice, whose text comes from
        // the Bash prompt; session 3 makes the same change but gives none.
        put("permission", "working", "permission")
        // Session 2 goes to permission with elicitation_dialog, which gives the question notice
        // instead of the permission one.
        put("permission", "permission", "working", "elicitation_dialog")
        put("waiting", "permission", "working", "elicitation_dialog")
        // This listing is the same as the last one, so it adds nothing; three notices in all.
        put("waiting", "permission", "working", "elicitation_dialog")
        assertEquals(listOf(
            Triple("tarea 1", "Claude Code pide permiso · demo · Quiere correr un comando", Notification.Type.Warning),
            Triple("tarea 2", "Claude Code te pregunta algo · demo", Notification.Type.Warning),
            Triple("tarea 1", "Claude Code terminó su turno · demo", Notification.Type.Info),
        ), got.map { Triple(it.title, it.message, it.type) })
        job.cancel()
        st.quit()
    }
}
