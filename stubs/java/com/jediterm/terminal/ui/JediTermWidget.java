// A small stand-in for the JediTerm terminal widget, written for this project: the widget.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TerminalDisplay;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * A terminal as a Swing component: the {@link TerminalPanel} that paints and takes keys, with its
 * scroll bar, and the {@link JediTerminal} behind it. Subclasses change the panel and the terminal
 * through the two factory methods, which the constructor calls, the panel first.
 */
public class JediTermWidget extends JPanel {
    private final TerminalTextBuffer buffer;
    private final TerminalPanel panel;
    private final JediTerminal terminal;
    private TtyConnector ttyConnector;

    public JediTermWidget(int columns, int lines, SettingsProvider settings) {
        super(new BorderLayout());
        StyleState styleState = new StyleState();
        buffer = new TerminalTextBuffer(columns, lines, settings.getBufferMaxLinesCount());
        panel = createTerminalPanel(settings, styleState, buffer);
        terminal = createTerminal(panel, buffer, styleState);
        panel.setTerminal(terminal);
        add(panel, BorderLayout.CENTER);
        add(panel.getScrollBar(), BorderLayout.EAST);
    }

    protected JediTerminal createTerminal(TerminalDisplay display, TerminalTextBuffer buffer, StyleState styleState) {
        return new JediTerminal(display, buffer, styleState);
    }

    protected TerminalPanel createTerminalPanel(SettingsProvider settings, StyleState styleState, TerminalTextBuffer buffer) {
        return new TerminalPanel(settings, buffer, styleState);
    }

    public TtyConnector getTtyConnector() { return ttyConnector; }

    public void setTtyConnector(TtyConnector ttyConnector) { this.ttyConnector = ttyConnector; }

    /** Starts reading the connector's output into the terminal. */
    public void start() {
        if (ttyConnector == null) throw new IllegalStateException("no TtyConnector");
        terminal.start(ttyConnector);
    }

    public TerminalPanel getTerminalPanel() { return panel; }

    public JediTerminal getTerminal() { return terminal; }

    public TerminalTextBuffer getTerminalTextBuffer() { return buffer; }

    @Override
    public boolean requestFocusInWindow() { return panel.requestFocusInWindow(); }
}
