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
private fun SideLabel(text: String) = Box(
    Modifier.fillMaxWidth().height(24.dp).padding(start = 12.dp),
    contentAlignment = Alignment.CenterStart,
) { SectionTitle(text) }

@Composable
fun SideRow(
    icon: ImageVector?, label: String, selected: Boolean, onClick: () -> Unit,
    count: Int? = null, badge: (@Composable () -> Unit)? = null,
    lead: (@Composable () -> Unit)? = null,
    muted: Boolean = false,
    onDouble: (() -> Unit)? = null,
    height: Dp = Sz.sideRow,
    tip: Pair<String, String>? = null,
    place: Boolean = false,
) {
    // A placed row counts as active for the icon tint, even when it isn't selected.
    val on = selected || place
    val row = @Composable {
        Row(
            Modifier
                .fillMaxWidth().height(height)
                .then(if (place) Modifier.drawBehind {
                    // The bar is drawn before the clip, so it is not rounded by the corner shape.
                    drawRect(accentBarColor, size = Size(2.dp.toPx(), size.height))
                } else Modifier)
                .clip(Rd.md)
                .background(
                    when { selected -> selBg; place -> hoverBg; else -> Color.Transparent },
                    Rd.md,
                )
                .hover(onClick, onDouble)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // A leading slot wins; otherwise a filled square marks the selected row,
            // and an unselected row shows its icon.
            Box(Modifier.size(14.dp), contentAlignment = Alignment.Center) {
                when {
                    lead != null -> lead()
                    selected -> Box(
                        Modifier
                            .size(10.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(focusSel()),
                    )
                    icon != null -> Icon(
                        icon, null,
                        Modifier.size(Sz.inlineIcon),
                        tint = when {
                            // The place check comes before `on`, so a placed row gets the accent
                            // tint rather than the plain active tint.
                            place -> accentBarColor
                            on -> cTxt
                            else -> cTxt3
                        },
                    )
                }
            }
            Text(
                label,
                style = Ty.row,
                color = when {
                    // Selected or placed rows always render bright; muted only dims a row that is
                    // neither.
                    selected || place -> cBright
                    muted -> cTxt3
                    else -> cTxt
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            badge?.invoke()
            // The count appears only when one is passed, so a zero count still shows "0".
            count?.let { Text(it.toString(), style = Ty.meta, color = if (selected) cTxt else cTxt2) }
        }
    }
    // The row is built as a lambda so the same content can sit inside a tooltip or stand alone.
    if (tip != null) Tip(tip.first, tip.second) { row() } else row()
}

@Composable
private fun ServerRow(state: AppState, s: ServerState, count: Int) {
    val on = s.saved.agentId in state.prefs.servers
    val isDown = down(s)
    // Keyed on `on`, so the captured lambda always flips the current visibility. A stale key would
    // re-add or re-remove the same id.
    val toggle = remember(state, on, s) {
        {
            state.updatePrefs {
                // Only adding an id goes through sanitizePrefs. Removal just drops it.
                if (on) it.copy(servers = it.servers - s.saved.agentId)
                else sanitizePrefs(it.copy(servers = it.servers + s.saved.agentId))
            }
        }
    }
    // Right-click menu for the server row.
    val items = remember(state, s, on, toggle) {
        {
            buildList {
                // Select-all sets the view to this server, so the row reads as selected
                // afterwards. It is offered only while the server is shown.
                if (on) add(ContextMenuItem("전체선택") {
                    state.view = s.saved.agentId
                })
                add(ContextMenuItem(if (on) "숨기기" else "표시") {
                    toggle()
                })
                add(ContextMenuItem("전체 접속 해제") {
                    state.pending = Pending(
                        title = "${s.label}의 세션 정리",
                        message = "이 서버의 세션 전부에 접속된 모든 클라이언트의 연결을 0.5초 간격으로 강제 해제합니다. 계속할까요?",
                        action = { state.prune(s.saved.agentId) },
                    )
                })
                if (s.saved.type == AgentType.SSH) {
                    // Irreversible, so it asks for confirmation first.
                    add(ContextMenuItem("전체 세션 제거") {
                        // Unlike the disconnect-all entry, this one also passes a confirmPhrase.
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
    // The items lambda runs when the menu opens, so the entries follow the current `on` and server
    // type. Double-clicking the row toggles visibility, just like the hide/show entry.
    ContextMenuArea(items) {
        // A server row is a dot + name + count cell.
        SideRow(
            null, s.label, s.saved.agentId == state.view,
            state::selectServer,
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
