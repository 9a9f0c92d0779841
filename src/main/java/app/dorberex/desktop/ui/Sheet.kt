package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.humanTimeout
import app.dorberex.protocol.Manage
import app.dorberex.protocol.RpcException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The modal frame of every sheet: a scrim over the window (a click on it closes), and a centred
 * panel with the title, the body (it scrolls when it is too tall) and the row of buttons. Esc
 * closes; ⌘↩ runs the submit action when there is one.
 *
 * Callers name the same slot in several ways; each alias defaults to its twin, so this one
 * function serves them all: close = onClose, modalWidth = width, actions and verb = footer (a
 * row: a weighted Spacer splits it), onEnter = onSubmit, and the trailing content = body.
 */
@Composable
fun Sheet(
    title: String? = null,
    onClose: () -> Unit = {},
    width: Dp = 520.dp,
    footer: (@Composable RowScope.() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    close: () -> Unit = onClose,
    modalWidth: Dp = width,
    actions: (@Composable RowScope.() -> Unit)? = footer,
    verb: (@Composable RowScope.() -> Unit)? = actions,
    onEnter: (() -> Unit)? = onSubmit,
    body: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = body,
) {
    val focus = remember { FocusRequester() }
    val inside = remember { booleanArrayOf(false) }
    // The panel takes the keys as it opens, unless a field inside already asked for them.
    LaunchedEffect(Unit) { if (!inside[0]) runCatching { focus.requestFocus() } }
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize().background(C.bg.copy(alpha = 0.72f))
                .clickable(remember { MutableInteractionSource() }, null, onClick = close)
        )
        Column(
            Modifier
                .width(modalWidth.coerceAtMost(maxWidth - 32.dp))
                .heightIn(max = maxHeight * 0.86f)
                .shadow(32.dp, R.lg).clip(R.lg).background(C.panel).border(1.dp, C.border2, R.lg).edgeTop()
                // A click on the panel stays on it and never reaches the scrim below.
                .pointerInput(Unit) {}
                .onPreviewKeyEvent { e ->
                    if (onEnter != null && e.type == KeyEventType.KeyDown && e.isMetaPressed &&
                        (e.key == Key.Enter || e.key == Key.NumPadEnter)) { onEnter(); true } else false
                }
                .onKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { close(); true } else false
                }
                .onFocusChanged { inside[0] = it.hasFocus }
                .focusRequester(focus).focusable()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (title != null) Text(title, style = T.title)
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
            if (verb != null) Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                content = verb,
            )
        }
    }
}

/**
 * A sheet's request [method] to the server of [agentId]. [note] gets the error to show (null as it
 * starts); [done] runs after the answer. What needs the phone's approval is asked for and sent
 * again once approved.
 */
internal fun AppState.sheetCall(
    agentId: String, method: String, params: JsonObject, what: String,
    note: (String?) -> Unit, done: suspend (ServerState) -> Unit = {},
) {
    val srv = serverOf(agentId) ?: return note("No está el servidor.")
    val rpc = rpcFor(srv) ?: return note("${srv.saved.name} está sin conexión")
    note(null)
    ui.launch {
        try {
            rpc(method, params)
            done(srv)
        } catch (e: RpcException) {
            if (!askAccess(srv, e, what) { sheetCall(agentId, method, params, what, note, done) })
                note("No se pudo $what: ${Manage.errorText(e)}")
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            note("No se pudo $what: ${humanTimeout(e)}")
        }
    }
}
