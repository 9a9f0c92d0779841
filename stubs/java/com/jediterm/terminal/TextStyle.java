// A small stand-in for the JediTerm terminal widget, written for this project: a cell's style.
package com.jediterm.terminal;

import java.util.Objects;

/** Colours (null = the settings' default) and attributes of a cell. Immutable. */
public final class TextStyle {
    /**
     * Attributes are int bit flags here, with no blink or hidden, unlike JediTerm's TextStyle,
     * whose options are an enum set that has both.
     */
    public static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4, INVERSE = 8, DIM = 16;
    public static final TextStyle EMPTY = new TextStyle(null, null, 0);

    private final TerminalColor fg;
    private final TerminalColor bg;
    private final int options;

    public TextStyle(TerminalColor fg, TerminalColor bg) { this(fg, bg, 0); }

    public TextStyle(TerminalColor fg, TerminalColor bg, int options) {
        this.fg = fg;
        this.bg = bg;
        this.options = options;
    }

    public TerminalColor getForeground() { return fg; }

    public TerminalColor getBackground() { return bg; }

    public boolean has(int option) { return (options & option) != 0; }

    public TextStyle withForeground(TerminalColor c) { return new TextStyle(c, bg, options); }

    public TextStyle withBackground(TerminalColor c) { return new TextStyle(fg, c, options); }

    public TextStyle withOption(int option, boolean on) {
        return new TextStyle(fg, bg, on ? options | option : options & ~option);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextStyle s && s.options == options && Objects.equals(s.fg, fg) && Objects.equals(s.bg, bg);
    }

    @Override
    public int hashCode() { return Objects.hash(fg, bg, options); }
}
