package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * Una pestaña abierta. Con [session] null la pestaña arranca en modo "terminal"; si no, en
 * "messages". [shellName] etiqueta qué shell la abrió.
 */
class Tab(
    var key: String,
    val agentId: String,
    val server: String,
    title: String,
    val session: Session?,
    shellName: String?,
    /** Cómo se descubrió la sesión. */
    val start: StartInfo? = null,
) {
    var title by mutableStateOf(title)
    var shellName by mutableStateOf(shellName)
    /**
     * Chosen once at construction; session is a val, so only later assignments change mode.
     */
    var mode by mutableStateOf(if (session == null) "terminal" else "messages")
    var term by mutableStateOf<TerminalView?>(null)
    var note by mutableStateOf<String?>(null)
    /**
     * The list reference never changes; it is edited in place.
     */
    val messages = mutableStateListOf<Message>()
    var messagesNote by mutableStateOf<String?>(null)
    var canResume by mutableStateOf(false)
    var link by mutableStateOf<String?>(null)
    var foreign by mutableStateOf<String?>(null)
    /**
     * These are plain fields, not Compose state, so changing linkJob, reattaching or scrollNoted
     * triggers no recomposition.
     */
    internal var linkJob: Job? = null
    internal var reattaching: Boolean = false
    /** Si ya se avisó una nota de scroll en esta pestaña. */
    internal var scrollNoted: Boolean = false
    var demoAnsi by mutableStateOf<String?>(null)
}
