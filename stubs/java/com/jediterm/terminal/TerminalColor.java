// A small stand-in for the JediTerm terminal widget, written for this project: an RGB colour.
package com.jediterm.terminal;

import java.awt.Color;

/** A colour of the terminal, as red, green and blue 0..255. */
public final class TerminalColor {
    private final int rgb;

    public TerminalColor(int r, int g, int b) {
        rgb = (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    public Color toAwtColor() { return new Color(rgb); }

    @Override
    public boolean equals(Object o) { return o instanceof TerminalColor c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }
}
