/*
 * Turns session status changes, team join requests and batch messages into tray notifications, all
 * through the one shared tray state, and sets the dock or taskbar badge count.
 */
package app.dorberex.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import app.dorberex.protocol.permissionHeadline
import java.awt.Taskbar

/**
 * Desktop notifications through the tray, plus the dock/taskbar badge.
 */
object Notifier {
    val tray = TrayState()

    fun notify(s: Session, st: Status) {
        val agent = Agents.name(s.agent)
        // Permission and Question get their own wording; every other status gets the end-of-turn
        // text.
        val what = when (st) {
            Status.Permission -> "$agent pide permiso"
            Status.Question -> "$agent te pregunta algo"
            else -> "$agent terminó su turno"
        }
        // For permission requests the body also carries the permission headline.
        val detail = if (st == Status.Permission) permissionHeadline(s.prompt) else null
        // Null server or headline parts are dropped, so a permission request reads like "agent
        // pide permiso · server · headline".
        val body = listOfNotNull(what, s.server, detail).joinToString(" · ")
        // Urgent statuses show as warnings and others as info; the title falls back to the session
        // title when no name is set.
        tray.sendNotification(
            Notification(
                title = s.name ?: s.title,
                message = body,
                type = if (st.urgent) Notification.Type.Warning else Notification.Type.Info,
            )
        )
    }

    fun teamRequest(person: String, org: String, device: String) {
        tray.sendNotification(
            Notification(
                title = "$person quiere entrar a $org",
                message = "Desde $device. Revisalo en Equipo.",
                type = Notification.Type.Info,
            )
        )
    }

    fun lote(titulo: String, cuerpo: String) {
        tray.sendNotification(
            Notification(
                title = titulo,
                message = cuerpo,
                type = Notification.Type.Info,
            )
        )
    }

    /**
     * Numbered badge in the dock/taskbar. Failures are ignored.
     */
    fun badge(count: Int) {
        runCatching {
            if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_BADGE_TEXT)) {
                // A count of zero or less passes null, which clears the badge rather than showing
                // 0.
                Taskbar.getTaskbar().setIconBadge(if (count > 0) count.toString() else null)
            }
        }
    }
}
