// A small stand-in for the JediTerm terminal widget, written for this project: what the terminal tells its view.
package com.jediterm.terminal;

/** The view of a terminal; the terminal calls it after changing its buffer. */
public interface TerminalDisplay {
    /** The buffer changed: paint again (any thread). */
    void requestRepaint();

    /** BEL. */
    void beep();
}
