/*
 * Renders one server entry in the sidebar as a row with a status dot, label and count, plus a
 * right-click menu. Whether the server is shown depends on its agentId being in
 * state.prefs.servers. The toggle lambda and the menu both read that flag and write changes back
 * through state.updatePrefs. The disconnect and removal menu items do not prune directly; they set
 * state.pending to a Pending whose action calls state.prune.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.ServerState

@Composable
private fun ServerRow(state: AppState, s: ServerState, count: Int) {
    // The on flag sets the dot colour, the hide or show label, whether the first menu item appears
    // and which way toggle changes the set.
    val on = s.saved.agentId in state.prefs.servers
    val isDown = down(s)
    // The remember key includes on, so the lambda is rebuilt after each flip; otherwise it would
    // keep adding or removing based on the old value.
    val toggle = remember(state, on, s) {
        {
            state.updatePrefs {
                // Removing the id writes the copy as is, while adding passes the new prefs through
                // sanitizePrefs.
                if (on) it.copy(servers = it.servers - s.saved.agentId)
                else sanitizePrefs(it.copy(servers = it.servers + s.saved.agentId))
            }
        }
    }
    // Right-click menu for the server row.
    val items = remember(state, s, on, toggle) {
        {
            buildList {
                // This item exists only for a shown server and sets state.view to this agentId.
                if (on) add(ContextMenuItem("전체선택") {
                    state.view = s.saved.agentId
                })
                add(ContextMenuItem(if (on) "숨기기" else "표시") {
                    toggle()
                })
                add(ContextMenuItem("전체 접속 해제") {
                    // Prune runs only through the Pending action.
                    state.pending = Pending(
                        title = "${s.label}의 세션 정리",
                        message = "이 서버의 세션 전부에 접속된 모든 클라이언트의 연결을 0.5초 간격으로 강제 해제합니다. 계속할까요?",
                        action = { state.prune(s.saved.agentId) },
                    )
                })
                // File removal is offered only for SSH agents; it prunes with removeFiles = true
                // and sets confirmPhrase to "remove".
                if (s.saved.type == AgentType.SSH) {
                    // Irreversible, so it asks for confirmation first.
                    add(ContextMenuItem("전체 세션 제거") {
                        state.pending = Pending(
                            title = "${s.label}의 전체 세션 제거",
                            message = "이 서버의 ~/.config/dorberex/sessions 아래 세션 파일을 전부 삭제하고 모든 클라이언트의 접속을 해제합니다. 되돌릴 수 없습니다. 계속할까요?",
                            action = { state.prune(s.saved.agentId, removeFiles = true) },
                            confirmPhrase = "remove",
                        )
                    })
                }
            }
        }
    }
    // The row is highlighted when state.view equals this agentId. A single click calls
    // selectServer, a double click runs the same toggle as the menu, and a down server is drawn
    // muted.
    ContextMenuArea(items) {
        // A server row is a dot + name + count cell.
        SideRow(
            null, s.label, s.saved.agentId == state.view,
            { state.selectServer(s.saved.agentId) },
            count = count,
            muted = isDown,
            onDouble = toggle,
            lead = {
                Box(
                    Modifier
                        .size(Sz.statusDot)
                        .clip(CircleShape)
                        .background(if (on) cSpaceSel(state.focus) else cTxt4),
                )
            },
        )
    }
}
