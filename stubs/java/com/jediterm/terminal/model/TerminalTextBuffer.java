// A small stand-in for the JediTerm terminal widget, written for this project: the screen and its scrollback.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The terminal's lines: the screen (index 0..height-1), the scrollback above it (negative indices,
 * -historyLinesCount..-1, at most the settings' getBufferMaxLinesCount) and the alternate screen that
 * full-screen programs switch to, which has no scrollback. The emulator thread writes and the UI reads
 * under {@link #lock()}.
 */
public final class TerminalTextBuffer {
    private final ReentrantLock lock = new ReentrantLock();
    private final int maxHistory;
    private final List<TerminalLine> history = new ArrayList<>();
    private List<TerminalLine> main;
    private List<TerminalLine> alt;
    private boolean usingAlt;
    private int width;
    private int height;
    private long scrolledOff;

    public TerminalTextBuffer(int width, int height, int maxHistory) {
        this.width = width;
        this.height = height;
        this.maxHistory = maxHistory;
        main = blank(height);
        alt = blank(height);
    }

    public void lock() { lock.lock(); }

    public void unlock() { lock.unlock(); }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public boolean isUsingAlternateBuffer() { return usingAlt; }

    public int getHistoryLinesCount() { return usingAlt ? 0 : history.size(); }

    /** How many lines have gone into the scrollback since the start, so a view can keep its place. */
    public long getScrolledOffCount() { return scrolledOff; }

    public TerminalLine getLine(int index) {
        return index < 0 ? history.get(history.size() + index) : screen().get(index);
    }

    private List<TerminalLine> screen() { return usingAlt ? alt : main; }

    private List<TerminalLine> blank(int n) {
        List<TerminalLine> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(new TerminalLine(width, TextStyle.EMPTY));
        return l;
    }

    private void toHistory(TerminalLine line) {
        if (maxHistory <= 0) return;
        history.add(line);
        scrolledOff++;
        if (history.size() > maxHistory) history.remove(0);
    }

    /** Moves lines top..bottom up by n; kept, on the main screen with top 0, the lines leaving go to the scrollback. */
    void scrollUp(int top, int bottom, int n, TextStyle fill, boolean keep) {
        List<TerminalLine> s = screen();
        n = Math.min(n, bottom - top + 1);
        for (int i = 0; i < n; i++) {
            TerminalLine gone = s.remove(top);
            if (keep && !usingAlt && top == 0) toHistory(gone);
            s.add(bottom, new TerminalLine(width, fill));
        }
    }

    /** Moves lines top..bottom down by n, blank lines coming in at the top. */
    void scrollDown(int top, int bottom, int n, TextStyle fill) {
        List<TerminalLine> s = screen();
        n = Math.min(n, bottom - top + 1);
        for (int i = 0; i < n; i++) {
            s.remove(bottom);
            s.add(top, new TerminalLine(width, fill));
        }
    }

    void useAlternateBuffer(boolean on) {
        usingAlt = on;
    }

    void clearScreen(TextStyle fill) {
        List<TerminalLine> s = screen();
        for (int i = 0; i < height; i++) s.set(i, new TerminalLine(width, fill));
    }

    void clearHistory() { history.clear(); }

    /**
     * Resizes the screens. When rows are taken away, lines above the cursor leave first (into the
     * scrollback on the main screen); returns how many rows the cursor moved up.
     */
    int resize(int newWidth, int newHeight, int cursorY) {
        int shift = Math.max(0, cursorY - (newHeight - 1));
        for (List<TerminalLine> s : List.of(main, alt)) {
            for (int i = 0; i < shift; i++) {
                TerminalLine gone = s.remove(0);
                if (s == main) toHistory(gone);
            }
            while (s.size() > newHeight) s.remove(s.size() - 1);
            while (s.size() < newHeight) s.add(new TerminalLine(newWidth, TextStyle.EMPTY));
            for (TerminalLine l : s) l.resize(newWidth, TextStyle.EMPTY);
        }
        width = newWidth;
        height = newHeight;
        return shift;
    }
}
