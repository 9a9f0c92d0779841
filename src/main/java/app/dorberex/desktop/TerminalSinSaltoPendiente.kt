package app.dorberex.desktop

import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer

/**
 * JediTerminal sin el "salto de línea pendiente": antes de mover el cursor arriba o abajo,
 * si la columna quedó más allá del ancho, se la recorta al ancho con
 * `cursorHorizontalAbsolute`.
 */
class TerminalSinSaltoPendiente(
    display: TerminalDisplay,
    buffer: TerminalTextBuffer,
    styleState: StyleState,
) : JediTerminal(display, buffer, styleState) {

    private fun sinSaltoPendiente() {
        // A column past the width, for example 81 on 80 columns, becomes 80 before the vertical
        // move.
        if (cursorX > terminalWidth) cursorHorizontalAbsolute(terminalWidth)
    }

    override fun cursorUp(countY: Int) { sinSaltoPendiente(); super.cursorUp(countY) }
    override fun cursorDown(dY: Int) { sinSaltoPendiente(); super.cursorDown(dY) }

    /**
     * En la columna 1 el backspace no pasa a la línea de arriba, salvo que esa línea siga
     * (esté partida) en la actual.
     */
    override fun backspace() {
        // The line above is index cursorY - 2, and the cursorY > 1 check keeps the top row from
        // reading index -1.
        val arribaSiguio = cursorY > 1 && terminalTextBuffer.getLine(cursorY - 2).isWrapped
        if (cursorX == 1 && !arribaSiguio) return
        super.backspace()
    }
}
