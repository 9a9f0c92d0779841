// A small stand-in for the JediTerm terminal widget, written for this project: one line of cells.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

import java.util.Arrays;

/**
 * A line of cells: a code point (0 = empty, {@link #WIDE_RIGHT} = the right half of a double-width
 * character) and a style each. {@link #isWrapped()} marks a line whose text goes on in the next line.
 */
public final class TerminalLine {
    public static final int WIDE_RIGHT = -1;

    private int[] cps;
    private TextStyle[] styles;
    private boolean wrapped;

    TerminalLine(int width, TextStyle fill) {
        cps = new int[width];
        styles = new TextStyle[width];
        Arrays.fill(styles, fill);
    }

    /** The line's text up to its last written cell; empty cells inside count as spaces. */
    public String getText() {
        int end = cps.length;
        while (end > 0 && cps[end - 1] == 0) end--;
        StringBuilder sb = new StringBuilder(end);
        for (int i = 0; i < end; i++) {
            if (cps[i] == 0) sb.append(' ');
            else if (cps[i] != WIDE_RIGHT) sb.appendCodePoint(cps[i]);
        }
        return sb.toString();
    }

    public boolean isWrapped() { return wrapped; }

    void setWrapped(boolean w) { wrapped = w; }

    public int length() { return cps.length; }

    public int getCodePoint(int col) { return cps[col]; }

    public TextStyle getStyle(int col) { return styles[col]; }

    void set(int col, int cp, TextStyle style) {
        cps[col] = cp;
        styles[col] = style;
    }

    /** Before cells from..to-1 change, the halves of double-width characters cut by the edges are blanked. */
    void breakWide(int from, int to) {
        if (from > 0 && from < cps.length && cps[from] == WIDE_RIGHT) cps[from - 1] = 0;
        if (to < cps.length && to > 0 && cps[to] == WIDE_RIGHT) cps[to] = 0;
    }

    void erase(int from, int to, TextStyle style) {
        from = Math.max(0, from);
        to = Math.min(cps.length, to);
        if (from >= to) return;
        breakWide(from, to);
        Arrays.fill(cps, from, to, 0);
        Arrays.fill(styles, from, to, style);
        if (to == cps.length) wrapped = false;
    }

    /** Inserts n blank cells at col; cells pushed past the end are lost. */
    void insert(int col, int n, TextStyle style) {
        if (col >= cps.length) return;
        n = Math.min(n, cps.length - col);
        breakWide(col, col);
        breakWide(cps.length - n, cps.length - n);
        System.arraycopy(cps, col, cps, col + n, cps.length - col - n);
        System.arraycopy(styles, col, styles, col + n, cps.length - col - n);
        Arrays.fill(cps, col, col + n, 0);
        Arrays.fill(styles, col, col + n, style);
    }

    /** Deletes n cells at col; blank cells come in at the end. */
    void delete(int col, int n, TextStyle style) {
        if (col >= cps.length) return;
        n = Math.min(n, cps.length - col);
        breakWide(col, col + n);
        System.arraycopy(cps, col + n, cps, col, cps.length - col - n);
        System.arraycopy(styles, col + n, styles, col, cps.length - col - n);
        Arrays.fill(cps, cps.length - n, cps.length, 0);
        Arrays.fill(styles, cps.length - n, cps.length, style);
    }

    void resize(int width, TextStyle fill) {
        int old = cps.length;
        if (width < old) breakWide(width, width);
        cps = Arrays.copyOf(cps, width);
        styles = Arrays.copyOf(styles, width);
        if (width > old) Arrays.fill(styles, old, width, fill);
    }
}
