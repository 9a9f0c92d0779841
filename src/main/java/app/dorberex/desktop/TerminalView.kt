package app.dorberex.desktop

import com.jediterm.terminal.ui.JediTermWidget

/**
 * La terminal de una pestaña: el [JediTermWidget] con su [RemoteTty].
 */
class TerminalView(
    val tty: RemoteTty,
    val widget: JediTermWidget,
)
