// A small stand-in for the JediTerm terminal widget, written for this project: the current text style.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

/** The style that new text is written in, as the program last set it (SGR). */
public final class StyleState {
    private volatile TextStyle current = TextStyle.EMPTY;

    public TextStyle getCurrent() { return current; }

    public void setCurrent(TextStyle style) { current = style; }
}
