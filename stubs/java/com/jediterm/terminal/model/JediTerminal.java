// A small stand-in for the JediTerm terminal widget, written for this project: the emulator.
package com.jediterm.terminal.model;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TerminalDisplay;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.util.CharUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * An xterm-like emulator: reads the program's output from the {@link TtyConnector} on its own thread and
 * writes it into the {@link TerminalTextBuffer}. The cursor is 1-based to callers; a cursorX of width+1
 * means a wrap is pending (the next character goes to the next line). Vertical moves and backspace go
 * through the overridable {@link #cursorUp}, {@link #cursorDown} and {@link #backspace}.
 */
public class JediTerminal {
    private static final String LINE_DRAWING =
        "\u25C6\u2592\u2409\u240C\u240D\u240A\u00B0\u00B1\u2424\u240B\u2518\u2510\u250C\u2514\u253C\u23BA"
            + "\u23BB\u2500\u23BC\u23BD\u251C\u2524\u2534\u252C\u2502\u2264\u2265\u03C0\u2260\u00A3\u00B7";
    private static final TerminalColor[] PALETTE = palette();

    private static final int GROUND = 0, ESC = 1, CSI = 2, OSC = 3, STRING = 4, STRING_ESC = 5, CHARSET = 6, SKIP_ONE = 7;

    private final TerminalDisplay display;
    private final TerminalTextBuffer buffer;
    private final StyleState styleState;
    private volatile TtyConnector connector;

    // 0-based; x == width while a wrap is pending.
    private int x, y;
    private int top, bottom;
    private boolean autowrap = true, insertMode;
    private volatile boolean appCursorKeys, cursorVisible = true, bracketedPaste, mouseSgr;
    private volatile int mouseMode;
    private final boolean[] lineDrawing = new boolean[2];
    private int gl;
    private int lastPrinted = -1;
    private int savedX, savedY, savedGl;
    private TextStyle savedStyle = TextStyle.EMPTY;
    private final boolean[] savedLineDrawing = new boolean[2];

    private int state = GROUND;
    private final StringBuilder seq = new StringBuilder();
    private char pendingHigh;
    private int charsetSlot;
    private final StringBuilder replies = new StringBuilder();

    public JediTerminal(TerminalDisplay display, TerminalTextBuffer buffer, StyleState styleState) {
        this.display = display;
        this.buffer = buffer;
        this.styleState = styleState;
        bottom = buffer.getHeight() - 1;
    }

    public int getCursorX() { return x + 1; }

    public int getCursorY() { return y + 1; }

    public int getTerminalWidth() { return buffer.getWidth(); }

    public int getTerminalHeight() { return buffer.getHeight(); }

    public TerminalTextBuffer getTerminalTextBuffer() { return buffer; }

    public boolean isApplicationCursorKeys() { return appCursorKeys; }

    public boolean isCursorVisible() { return cursorVisible; }

    public boolean isBracketedPaste() { return bracketedPaste; }

    /** Whether the program asked for mouse reports (?1000, ?1002 or ?1003). */
    public boolean isMouseReporting() { return mouseMode != 0; }

    /** Whether mouse reports use the SGR encoding (?1006). */
    public boolean isMouseSgr() { return mouseSgr; }

    /** Starts the thread that reads the program's output into the buffer until the connector ends. */
    public void start(TtyConnector tty) {
        connector = tty;
        // This emulator reads the connector on its own thread and parses the stream itself, unlike
        // JediTerm, where a TerminalStarter reads the connector and a separate JediEmulator parses
        // the output and calls JediTerminal's operations.
        Thread t = new Thread(() -> {
            char[] buf = new char[8192];
            try {
                while (true) {
                    int n = tty.read(buf, 0, buf.length);
                    if (n < 0) break;
                    if (n == 0) {
                        if (!tty.isConnected()) break;
                        continue;
                    }
                    String reply;
                    buffer.lock();
                    try {
                        for (int i = 0; i < n; i++) feed(buf[i]);
                        reply = replies.isEmpty() ? null : replies.toString();
                        replies.setLength(0);
                    } finally {
                        buffer.unlock();
                    }
                    if (reply != null) tty.write(reply);
                    display.requestRepaint();
                }
            } catch (IOException ignored) {
                // The connector ended; its owner reports that.
            }
        }, "terminal " + tty.getName());
        t.setDaemon(true);
        t.start();
    }

    /** Sends bytes (keys, paste, mouse reports) to the program. */
    public void sendBytes(byte[] bytes) {
        TtyConnector c = connector;
        if (c == null) return;
        try {
            c.write(bytes);
        } catch (IOException ignored) {
            // Input to a closed connector is lost, as with a closed pty.
        }
    }

    public void sendString(String s) { sendBytes(s.getBytes(StandardCharsets.UTF_8)); }

    /** Resizes the screen and tells the program. */
    public void resize(int columns, int rows) {
        if (columns < 1 || rows < 1) return;
        buffer.lock();
        try {
            if (columns == buffer.getWidth() && rows == buffer.getHeight()) return;
            y -= buffer.resize(columns, rows, y);
            y = Math.max(0, Math.min(y, rows - 1));
            x = Math.min(x, columns - 1);
            top = 0;
            bottom = rows - 1;
        } finally {
            buffer.unlock();
        }
        TtyConnector c = connector;
        if (c != null) c.resize(new TermSize(columns, rows));
        display.requestRepaint();
    }

    // ---- the operations, overridable where callers change them ----

    public void cursorUp(int countY) {
        int limit = y >= top ? top : 0;
        y = Math.max(limit, y - Math.max(1, countY));
    }

    public void cursorDown(int dY) {
        int limit = y <= bottom ? bottom : buffer.getHeight() - 1;
        y = Math.min(limit, y + Math.max(1, dY));
    }

    /** One column left; from the first column, to the end of the line above. */
    public void backspace() {
        if (x > 0) {
            x--;
        } else if (y > 0) {
            y--;
            x = buffer.getWidth() - 1;
        }
    }

    /** Moves to column x (1-based) of the current line. */
    public void cursorHorizontalAbsolute(int x) {
        this.x = Math.max(0, Math.min(x - 1, buffer.getWidth() - 1));
    }

    private int col() { return Math.min(x, buffer.getWidth() - 1); }

    private TerminalLine line() { return buffer.getLine(y); }

    // Erased and scrolled-in cells keep the current background.
    private TextStyle fill() {
        TerminalColor bg = styleState.getCurrent().getBackground();
        return bg == null ? TextStyle.EMPTY : new TextStyle(null, bg);
    }

    private void lineFeed() {
        x = col();
        if (y == bottom) buffer.scrollUp(top, bottom, 1, fill(), true);
        else if (y < buffer.getHeight() - 1) y++;
    }

    private void reverseIndex() {
        if (y == top) buffer.scrollDown(top, bottom, 1, fill());
        else if (y > 0) y--;
    }

    private void tab(int n) {
        for (int i = 0; i < n; i++) x = Math.min(buffer.getWidth() - 1, (col() / 8 + 1) * 8);
    }

    private void print(int cp) {
        if (lineDrawing[gl] && cp >= 0x60 && cp <= 0x7e) cp = LINE_DRAWING.charAt(cp - 0x60);
        int type = Character.getType(cp);
        if ((type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
            || type == Character.ENCLOSING_MARK) && compose(cp)) return;
        int width = buffer.getWidth();
        int w = cp >= 0x10000 || CharUtils.isDoubleWidthCharacter(cp, false) ? 2 : 1;
        if (w > width) return;
        if (x + w > width) {
            if (autowrap) {
                line().setWrapped(true);
                x = 0;
                lineFeed();
            } else {
                x = width - w;
            }
        }
        TerminalLine line = line();
        TextStyle style = styleState.getCurrent();
        if (insertMode) line.insert(x, w, fill());
        line.breakWide(x, x + w);
        line.set(x, cp, style);
        if (w == 2) line.set(x + 1, TerminalLine.WIDE_RIGHT, style);
        x += w;
        lastPrinted = cp;
    }

    // A combining mark that composes with the character before it (NFC) replaces that character.
    private boolean compose(int mark) {
        int c = x - 1;
        if (c < 0) return false;
        TerminalLine line = line();
        if (line.getCodePoint(c) == TerminalLine.WIDE_RIGHT) c--;
        if (c < 0 || line.getCodePoint(c) <= 0) return false;
        String s = Normalizer.normalize(new StringBuilder().appendCodePoint(line.getCodePoint(c)).appendCodePoint(mark),
            Normalizer.Form.NFC);
        if (s.codePointCount(0, s.length()) != 1) return false;
        line.set(c, s.codePointAt(0), line.getStyle(c));
        return true;
    }

    private void eraseInDisplay(int mode) {
        int h = buffer.getHeight(), w = buffer.getWidth();
        TextStyle f = fill();
        switch (mode) {
            case 0 -> {
                line().erase(col(), w, f);
                for (int i = y + 1; i < h; i++) buffer.getLine(i).erase(0, w, f);
            }
            case 1 -> {
                for (int i = 0; i < y; i++) buffer.getLine(i).erase(0, w, f);
                line().erase(0, col() + 1, f);
            }
            case 2 -> buffer.clearScreen(f);
            case 3 -> buffer.clearHistory();
            default -> { }
        }
    }

    private void eraseInLine(int mode) {
        int w = buffer.getWidth();
        switch (mode) {
            case 0 -> line().erase(col(), w, fill());
            case 1 -> line().erase(0, col() + 1, fill());
            case 2 -> line().erase(0, w, fill());
            default -> { }
        }
    }

    private void saveCursor() {
        savedX = x;
        savedY = y;
        savedStyle = styleState.getCurrent();
        savedGl = gl;
        System.arraycopy(lineDrawing, 0, savedLineDrawing, 0, 2);
    }

    private void restoreCursor() {
        x = Math.min(savedX, buffer.getWidth() - 1);
        y = Math.min(savedY, buffer.getHeight() - 1);
        styleState.setCurrent(savedStyle);
        gl = savedGl;
        System.arraycopy(savedLineDrawing, 0, lineDrawing, 0, 2);
    }

    private void alternate(boolean on, boolean clear) {
        if (buffer.isUsingAlternateBuffer() == on) return;
        buffer.useAlternateBuffer(on);
        if (on && clear) buffer.clearScreen(TextStyle.EMPTY);
    }

    private void softReset() {
        autowrap = true;
        insertMode = false;
        appCursorKeys = false;
        cursorVisible = true;
        top = 0;
        bottom = buffer.getHeight() - 1;
        styleState.setCurrent(TextStyle.EMPTY);
        gl = 0;
        lineDrawing[0] = lineDrawing[1] = false;
    }

    private void fullReset() {
        softReset();
        alternate(false, false);
        buffer.clearScreen(TextStyle.EMPTY);
        buffer.clearHistory();
        mouseMode = 0;
        mouseSgr = bracketedPaste = false;
        x = y = 0;
        saveCursor();
    }

    // ---- the parser ----

    private void feed(char c) {
        int cp = c;
        if (pendingHigh != 0) {
            char high = pendingHigh;
            pendingHigh = 0;
            if (Character.isLowSurrogate(c)) cp = Character.toCodePoint(high, c);
            else handle(0xFFFD);
        }
        if (Character.isHighSurrogate(c)) {
            pendingHigh = c;
            return;
        }
        handle(cp);
    }

    /**
     * The escape-sequence parser here lives inside the terminal, unlike JediTerm, where
     * JediEmulator decodes the sequences and JediTerminal only carries out the resulting
     * operations.
     */
    private void handle(int c) {
        switch (state) {
            case GROUND -> {
                if (c < 0x20) control(c);
                else if (c < 0x7f || c > 0x9f) print(c);
            }
            case ESC -> escape(c);
            case CSI -> {
                if (c == 0x1b) state = ESC;
                else if (c < 0x20) control(c);
                else if (c >= 0x40 && c <= 0x7e) {
                    state = GROUND;
                    csi((char) c);
                } else if (seq.length() < 256) seq.append((char) c);
            }
            // This stub keeps no window title, unlike JediTerm's emulator, which handles OSC 0 and
            // 2 by setting the window title.
            case OSC -> {
                // Titles and links (OSC 0/2/8) are read and dropped.
                if (c == 0x07) state = GROUND;
                else if (c == 0x1b) state = STRING_ESC;
            }
            case STRING -> { if (c == 0x1b) state = STRING_ESC; }
            case STRING_ESC -> state = c == '\\' ? GROUND : STRING;
            case CHARSET -> {
                if (charsetSlot < 2) lineDrawing[charsetSlot] = c == '0';
                state = GROUND;
            }
            case SKIP_ONE -> state = GROUND;
            default -> state = GROUND;
        }
    }

    private void control(int c) {
        switch (c) {
            case 0x07 -> display.beep();
            case 0x08 -> backspace();
            case 0x09 -> tab(1);
            case 0x0a, 0x0b, 0x0c -> lineFeed();
            case 0x0d -> x = 0;
            case 0x0e -> gl = 1;
            case 0x0f -> gl = 0;
            case 0x1b -> state = ESC;
            case 0x18, 0x1a -> state = GROUND;
            default -> { }
        }
    }

    private void escape(int c) {
        state = GROUND;
        switch (c) {
            case '[' -> {
                seq.setLength(0);
                state = CSI;
            }
            case ']' -> state = OSC;
            case 'P', 'X', '^', '_' -> state = STRING;
            case '(', ')', '*', '+' -> {
                charsetSlot = c - '(';
                state = CHARSET;
            }
            case '#', ' ', '%' -> state = SKIP_ONE;
            case '7' -> saveCursor();
            case '8' -> restoreCursor();
            case 'D' -> lineFeed();
            case 'E' -> {
                x = 0;
                lineFeed();
            }
            case 'M' -> reverseIndex();
            case 'c' -> fullReset();
            case 0x1b -> state = ESC;
            default -> { }
        }
    }

    private void csi(char f) {
        // seq holds: an optional marker (< = > ?), parameters, then intermediates.
        char marker = 0;
        int start = 0;
        if (!seq.isEmpty() && seq.charAt(0) >= '<' && seq.charAt(0) <= '?') {
            marker = seq.charAt(0);
            start = 1;
        }
        int end = start;
        while (end < seq.length() && (Character.isDigit(seq.charAt(end)) || seq.charAt(end) == ';' || seq.charAt(end) == ':')) end++;
        String inter = seq.substring(end);
        String[] parts = seq.substring(start, end).split("[;:]", -1);
        int[] p = new int[parts.length];
        boolean[] sub = new boolean[parts.length];
        for (int i = 0, pos = start; i < parts.length; pos += parts[i].length() + 1, i++) {
            p[i] = parts[i].isEmpty() ? -1 : (int) Math.min(Long.parseLong(parts[i].length() > 9 ? "999999999" : parts[i]), 99999);
            sub[i] = pos > start && seq.charAt(pos - 1) == ':';
        }
        int n = Math.max(1, p[0]);
        int h = buffer.getHeight();

        if (!inter.isEmpty()) {
            if (inter.equals("!") && f == 'p') softReset();
            return;
        }
        if (marker == '?') {
            if (f == 'h' || f == 'l') for (int v : p) decMode(v, f == 'h');
            return;
        }
        if (marker == '>') {
            if (f == 'c') replies.append("\u001b[>0;0;0c");
            return;
        }
        if (marker != 0) return;
        switch (f) {
            case '@' -> line().insert(col(), n, fill());
            case 'A' -> cursorUp(n);
            case 'B', 'e' -> cursorDown(n);
            case 'C', 'a' -> x = Math.min(buffer.getWidth() - 1, col() + n);
            case 'D' -> x = Math.max(0, col() - n);
            case 'E' -> {
                cursorDown(n);
                x = 0;
            }
            case 'F' -> {
                cursorUp(n);
                x = 0;
            }
            case 'G', '`' -> cursorHorizontalAbsolute(n);
            case 'H', 'f' -> {
                y = Math.min(h - 1, n - 1);
                cursorHorizontalAbsolute(p.length > 1 ? Math.max(1, p[1]) : 1);
            }
            case 'd' -> y = Math.min(h - 1, n - 1);
            case 'I' -> tab(n);
            case 'Z' -> {
                for (int i = 0; i < n; i++) x = Math.max(0, (col() - 1) / 8 * 8);
            }
            case 'J' -> eraseInDisplay(Math.max(0, p[0]));
            case 'K' -> eraseInLine(Math.max(0, p[0]));
            case 'L' -> {
                if (y >= top && y <= bottom) buffer.scrollDown(y, bottom, n, fill());
                x = 0;
            }
            case 'M' -> {
                if (y >= top && y <= bottom) buffer.scrollUp(y, bottom, n, fill(), false);
                x = 0;
            }
            case 'P' -> line().delete(col(), n, fill());
            case 'X' -> line().erase(col(), col() + n, fill());
            case 'S' -> buffer.scrollUp(top, bottom, n, fill(), true);
            case 'T' -> {
                if (p.length == 1) buffer.scrollDown(top, bottom, n, fill());
            }
            case 'b' -> {
                if (lastPrinted >= 0) for (int i = 0; i < Math.min(n, 65535); i++) print(lastPrinted);
            }
            case 'c' -> replies.append("\u001b[?1;2c");
            case 'n' -> {
                if (p[0] == 5) replies.append("\u001b[0n");
                else if (p[0] == 6) replies.append("\u001b[").append(y + 1).append(';').append(col() + 1).append('R');
            }
            case 'h', 'l' -> {
                for (int v : p) if (v == 4) insertMode = f == 'h';
            }
            case 'm' -> sgr(p, sub);
            case 'r' -> {
                int t = Math.max(1, p[0]) - 1;
                int b = p.length > 1 && p[1] > 0 ? Math.min(p[1], h) - 1 : h - 1;
                if (t < b) {
                    top = t;
                    bottom = b;
                    x = 0;
                    y = 0;
                }
            }
            case 's' -> saveCursor();
            case 'u' -> restoreCursor();
            default -> { }
        }
    }

    private void decMode(int mode, boolean on) {
        switch (mode) {
            case 1 -> appCursorKeys = on;
            case 7 -> autowrap = on;
            case 25 -> cursorVisible = on;
            case 47 -> alternate(on, false);
            case 1047 -> alternate(on, true);
            case 1049 -> {
                if (on) {
                    saveCursor();
                    alternate(true, true);
                } else {
                    alternate(false, false);
                    restoreCursor();
                }
            }
            case 1000, 1002, 1003 -> mouseMode = on ? mode : 0;
            case 1006 -> mouseSgr = on;
            case 2004 -> bracketedPaste = on;
            default -> { }
        }
    }

    private void sgr(int[] p, boolean[] sub) {
        TextStyle s = styleState.getCurrent();
        for (int i = 0; i < p.length; i++) {
            if (sub[i]) continue;
            int v = Math.max(0, p[i]);
            // SGR 5 (blink) and 8 (hidden) fall to the default branch and change nothing in this
            // stub, unlike JediTerm, whose TextStyle has blink and hidden options that these codes
            // set.
            switch (v) {
                case 0 -> s = TextStyle.EMPTY;
                case 1 -> s = s.withOption(TextStyle.BOLD, true);
                case 2 -> s = s.withOption(TextStyle.DIM, true);
                case 3 -> s = s.withOption(TextStyle.ITALIC, true);
                case 4 -> s = s.withOption(TextStyle.UNDERLINE, !(i + 1 < p.length && sub[i + 1] && p[i + 1] == 0));
                case 7 -> s = s.withOption(TextStyle.INVERSE, true);
                case 22 -> s = s.withOption(TextStyle.BOLD, false).withOption(TextStyle.DIM, false);
                case 23 -> s = s.withOption(TextStyle.ITALIC, false);
                case 24 -> s = s.withOption(TextStyle.UNDERLINE, false);
                case 27 -> s = s.withOption(TextStyle.INVERSE, false);
                case 39 -> s = s.withForeground(null);
                case 49 -> s = s.withBackground(null);
                case 38, 48, 58 -> {
                    TerminalColor c;
                    int used;
                    if (i + 1 < p.length && sub[i + 1]) {
                        // Colon form: 38:5:n, 38:2:r:g:b or 38:2::r:g:b.
                        int j = i + 1;
                        while (j < p.length && sub[j]) j++;
                        int k = j - i - 1;
                        c = p[i + 1] == 5 && k >= 2 ? indexed(p[i + 2])
                            : p[i + 1] == 2 && k >= 4 ? rgb(p[j - 3], p[j - 2], p[j - 1]) : null;
                        used = k;
                    } else if (i + 2 < p.length && p[i + 1] == 5) {
                        c = indexed(p[i + 2]);
                        used = 2;
                    } else if (i + 4 < p.length && p[i + 1] == 2) {
                        c = rgb(p[i + 2], p[i + 3], p[i + 4]);
                        used = 4;
                    } else {
                        c = null;
                        used = p.length;
                    }
                    if (c != null && v == 38) s = s.withForeground(c);
                    else if (c != null && v == 48) s = s.withBackground(c);
                    i += used;
                }
                default -> {
                    if (v >= 30 && v <= 37) s = s.withForeground(PALETTE[v - 30]);
                    else if (v >= 40 && v <= 47) s = s.withBackground(PALETTE[v - 40]);
                    else if (v >= 90 && v <= 97) s = s.withForeground(PALETTE[v - 90 + 8]);
                    else if (v >= 100 && v <= 107) s = s.withBackground(PALETTE[v - 100 + 8]);
                }
            }
        }
        styleState.setCurrent(s);
    }

    private static TerminalColor indexed(int i) { return i >= 0 && i < 256 ? PALETTE[i] : null; }

    private static TerminalColor rgb(int r, int g, int b) {
        return new TerminalColor(Math.max(0, Math.min(r, 255)), Math.max(0, Math.min(g, 255)), Math.max(0, Math.min(b, 255)));
    }

    // The 16 standard colours, the 6x6x6 cube and the 24 greys.
    private static TerminalColor[] palette() {
        int[] base = {
            0x000000, 0xCD3131, 0x0DBC79, 0xE5E510, 0x2472C8, 0xBC3FBC, 0x11A8CD, 0xE5E5E5,
            0x666666, 0xF14C4C, 0x23D18B, 0xF5F543, 0x3B8EEA, 0xD670D6, 0x29B8DB, 0xFFFFFF,
        };
        TerminalColor[] p = new TerminalColor[256];
        for (int i = 0; i < 16; i++) p[i] = new TerminalColor(base[i] >> 16, base[i] >> 8 & 0xff, base[i] & 0xff);
        int[] level = {0, 95, 135, 175, 215, 255};
        for (int i = 0; i < 216; i++) p[16 + i] = new TerminalColor(level[i / 36], level[i / 6 % 6], level[i % 6]);
        for (int i = 0; i < 24; i++) p[232 + i] = new TerminalColor(8 + 10 * i, 8 + 10 * i, 8 + 10 * i);
        return p;
    }
}
