// A small stand-in for the JediTerm terminal widget, written for this project: the panel that paints and takes input.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TerminalDisplay;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalLine;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Paints the buffer in the settings' font and colours, with the scrollback on its scroll bar; sends
 * keys, pastes and (when the program reports the mouse) wheel events to the program; mouse drags
 * select and the selection can be copied.
 */
public class TerminalPanel extends JComponent implements TerminalDisplay {
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase().contains("mac");

    private final SettingsProvider settings;
    private final TerminalTextBuffer buffer;
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    private final AtomicBoolean syncQueued = new AtomicBoolean();
    private final Map<Integer, Font> fonts = new HashMap<>();
    private JediTerminal terminal;
    private Font font;
    private int cellW = 8, cellH = 16, ascent = 12;
    // The first line shown: 0 is the top of the screen, negative lines are scrollback.
    private int origin;
    private long seenScrolledOff;
    private double wheelRest;
    private boolean skipTyped;
    // The selection, in rows counted from the start of output (buffer index + scrolled-off count).
    private long selRow1, selRow2;
    private int selCol1, selCol2;
    private boolean selecting, hasSelection;

    public TerminalPanel(SettingsProvider settings, TerminalTextBuffer buffer, StyleState styleState) {
        this.settings = settings;
        this.buffer = buffer;
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        setOpaque(true);
        initFont();
        setPreferredSize(new Dimension(buffer.getWidth() * cellW, buffer.getHeight() * cellH));
        scrollBar.setValues(0, buffer.getHeight(), 0, buffer.getHeight());
        scrollBar.addAdjustmentListener(e -> {
            origin = scrollBar.getValue();
            repaint();
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) { fitTerminal(); }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) { repaint(); }

            @Override
            public void focusLost(FocusEvent e) { repaint(); }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) { onKeyPressed(e); }

            @Override
            public void keyTyped(KeyEvent e) { onKeyTyped(e); }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // A press that would go to the program is dropped here without being sent. In this
                // stub the wheel is the only mouse input reported to the program, unlike JediTerm,
                // which also reports button presses to it.
                if (isRemoteMouseAction(e) || !SwingUtilities.isLeftMouseButton(e)) return;
                long[] at = cellAt(e);
                selRow1 = selRow2 = at[0];
                selCol1 = selCol2 = (int) at[1];
                selecting = true;
                hasSelection = false;
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!selecting || isRemoteMouseAction(e)) return;
                long[] at = cellAt(e);
                selRow2 = at[0];
                selCol2 = (int) at[1];
                hasSelection = true;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) { selecting = false; }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) { handleMouseWheelEvent(e, scrollBar); }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }

    void setTerminal(JediTerminal terminal) { this.terminal = terminal; }

    JScrollBar getScrollBar() { return scrollBar; }

    // ---- what subclasses change ----

    /** Whether a mouse event stays in the panel: always, unless the program reports the mouse and Shift is up. */
    public boolean isLocalMouseAction(MouseEvent e) {
        return e.isShiftDown() || terminal == null || !terminal.isMouseReporting();
    }

    /** Whether a mouse event goes to the program. */
    public boolean isRemoteMouseAction(MouseEvent e) { return !isLocalMouseAction(e); }

    /** The wheel: reports to the program, arrow keys (per the settings) or the scrollback. */
    protected void handleMouseWheelEvent(MouseWheelEvent e, JScrollBar scrollBar) {
        e.consume();
        wheelRest += e.getPreciseWheelRotation();
        int n = (int) wheelRest;
        wheelRest -= n;
        if (n == 0) return;
        if (isRemoteMouseAction(e)) {
            int col = Math.max(0, e.getX() / cellW) + 1, row = Math.max(0, e.getY() / cellH) + 1;
            int button = n < 0 ? 64 : 65;
            for (int i = 0; i < Math.abs(n); i++) {
                if (terminal.isMouseSgr()) {
                    terminal.sendString("\u001b[<" + button + ";" + col + ";" + row + "M");
                } else if (col <= 223 && row <= 223) {
                    terminal.sendBytes(new byte[] {0x1b, '[', 'M', (byte) (32 + button), (byte) (32 + col), (byte) (32 + row)});
                }
            }
        } else if (buffer.isUsingAlternateBuffer() && settings.simulateMouseScrollWithArrowKeysInAlternativeScreen()) {
            String key = cursorKey(n < 0 ? 'A' : 'B', 1);
            for (int i = 0; i < Math.abs(n); i++) terminal.sendString(key);
        } else {
            scrollBar.setValue(scrollBar.getValue() + n * 3);
        }
    }

    /** The font for a run of text in a style: the settings' font, bold and italic as the style says. */
    protected Font getFontToDisplay(char[] text, int start, int end, TextStyle style) {
        int s = (style.has(TextStyle.BOLD) ? Font.BOLD : 0) | (style.has(TextStyle.ITALIC) ? Font.ITALIC : 0);
        return fonts.computeIfAbsent(s, k -> font.deriveFont(k));
    }

    /** Reads the font from the settings again and refits the terminal to the panel. */
    protected void reinitFontAndResize() {
        initFont();
        fitTerminal();
        repaint();
    }

    // ---- TerminalDisplay ----

    @Override
    public void requestRepaint() {
        if (syncQueued.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                syncQueued.set(false);
                syncScrollBar();
                repaint();
            });
        }
    }

    @Override
    public void beep() { Toolkit.getDefaultToolkit().beep(); }

    // ---- layout ----

    private void initFont() {
        font = settings.getTerminalFont().deriveFont(settings.getTerminalFontSize());
        fonts.clear();
        FontMetrics fm = getFontMetrics(font);
        int h = fm.getAscent() + fm.getDescent() + fm.getLeading();
        cellW = Math.max(1, fm.charWidth('W'));
        cellH = Math.max(1, Math.round(h * settings.getLineSpacing()));
        ascent = fm.getAscent() + (cellH - h) / 2;
    }

    private void fitTerminal() {
        if (terminal == null) return;
        int cols = getWidth() / cellW, rows = getHeight() / cellH;
        if (cols > 0 && rows > 0) terminal.resize(cols, rows);
    }

    // Keeps the shown lines in place while output pushes lines into the scrollback.
    private void syncScrollBar() {
        int history, height;
        buffer.lock();
        try {
            history = buffer.getHistoryLinesCount();
            height = buffer.getHeight();
            long scrolled = buffer.getScrolledOffCount();
            if (origin < 0) origin -= (int) (scrolled - seenScrolledOff);
            seenScrolledOff = scrolled;
        } finally {
            buffer.unlock();
        }
        origin = Math.max(-history, Math.min(0, origin));
        scrollBar.setValues(origin, height, -history, height);
    }

    private void toBottom() {
        origin = 0;
        syncScrollBar();
    }

    private long[] cellAt(MouseEvent e) {
        buffer.lock();
        try {
            int col = Math.max(0, Math.min(e.getX() / cellW, buffer.getWidth() - 1));
            int row = Math.max(0, Math.min(e.getY() / cellH, buffer.getHeight() - 1));
            return new long[] {origin + row + buffer.getScrolledOffCount(), col};
        } finally {
            buffer.unlock();
        }
    }

    private boolean selected(long row, int col) {
        if (!hasSelection) return false;
        boolean forward = selRow1 < selRow2 || (selRow1 == selRow2 && selCol1 <= selCol2);
        long r1 = forward ? selRow1 : selRow2, r2 = forward ? selRow2 : selRow1;
        int c1 = forward ? selCol1 : selCol2, c2 = forward ? selCol2 : selCol1;
        if (row < r1 || row > r2) return false;
        return (row > r1 || col >= c1) && (row < r2 || col <= c2);
    }

    // ---- painting ----

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        TextStyle def = settings.getDefaultStyle();
        Color defFg = color(def.getForeground(), settings.getDefaultForeground());
        Color defBg = color(def.getBackground(), settings.getDefaultBackground());
        g.setColor(defBg);
        g.fillRect(0, 0, getWidth(), getHeight());
        buffer.lock();
        try {
            int height = buffer.getHeight(), width = buffer.getWidth();
            int first = Math.max(-buffer.getHistoryLinesCount(), Math.min(0, origin));
            long scrolled = buffer.getScrolledOffCount();
            for (int row = 0; row < height && first + row < height; row++) {
                paintLine(g, buffer.getLine(first + row), row, first + row + scrolled, width, defFg, defBg);
            }
            int cy = terminal.getCursorY() - 1 - first;
            if (terminal.isCursorVisible() && cy >= 0 && cy < height) {
                int cx = Math.min(terminal.getCursorX(), width) - 1;
                g.setColor(defFg);
                if (isFocusOwner()) {
                    g.fillRect(cx * cellW, cy * cellH, cellW, cellH);
                    TerminalLine line = buffer.getLine(cy + first);
                    int cp = cx < line.length() ? line.getCodePoint(cx) : 0;
                    if (cp > 0 && drawn(cp)) {
                        char[] chars = Character.toChars(cp);
                        g.setFont(getFontToDisplay(chars, 0, chars.length, line.getStyle(cx)));
                        g.setColor(defBg);
                        g.drawChars(chars, 0, chars.length, cx * cellW, cy * cellH + ascent);
                    }
                } else {
                    g.drawRect(cx * cellW, cy * cellH, cellW - 1, cellH - 1);
                }
            }
        } finally {
            buffer.unlock();
            g.dispose();
        }
    }

    private void paintLine(Graphics2D g, TerminalLine line, int row, long absRow, int width, Color defFg, Color defBg) {
        int n = Math.min(line.length(), width);
        int y = row * cellH;
        Color[] fg = new Color[n];
        for (int col = 0; col < n; col++) {
            TextStyle s = line.getStyle(col);
            Color f = color(s.getForeground(), settings.getDefaultForeground());
            Color b = color(s.getBackground(), settings.getDefaultBackground());
            if (s.has(TextStyle.INVERSE)) {
                Color t = f;
                f = b;
                b = t;
            }
            if (s.has(TextStyle.DIM)) f = new Color((f.getRed() + b.getRed()) / 2, (f.getGreen() + b.getGreen()) / 2, (f.getBlue() + b.getBlue()) / 2);
            if (selected(absRow, col)) {
                if (settings.useInverseSelectionColor()) {
                    Color t = f;
                    f = b;
                    b = t;
                } else {
                    TextStyle sel = settings.getSelectionColor();
                    if (sel.getForeground() != null) f = sel.getForeground().toAwtColor();
                    if (sel.getBackground() != null) b = sel.getBackground().toAwtColor();
                }
            }
            fg[col] = f;
            if (!b.equals(defBg)) {
                g.setColor(b);
                g.fillRect(col * cellW, y, cellW, cellH);
            }
        }
        // Text goes in runs of one style, each character at its own column.
        char[] chars = new char[2 * n];
        int[] at = new int[n + 1];
        int col = 0;
        while (col < n) {
            TextStyle style = line.getStyle(col);
            int end = col, len = 0;
            while (end < n && line.getStyle(end).equals(style)) {
                at[end - col] = len;
                int cp = line.getCodePoint(end);
                if (cp > 0) len += Character.toChars(cp, chars, len);
                end++;
            }
            at[end - col] = len;
            if (len > 0) {
                g.setFont(getFontToDisplay(chars, 0, len, style));
                for (int c = col; c < end; c++) {
                    int cp = line.getCodePoint(c);
                    if (cp <= 0 || !drawn(cp)) continue;
                    g.setColor(fg[c]);
                    g.drawChars(chars, at[c - col], at[c - col + 1] - at[c - col], c * cellW, y + ascent);
                }
            }
            if (style.has(TextStyle.UNDERLINE)) {
                for (int c = col; c < end; c++) {
                    g.setColor(fg[c]);
                    g.drawLine(c * cellW, y + ascent + 1, c * cellW + cellW - 1, y + ascent + 1);
                }
            }
            col = end;
        }
    }

    // Variation selectors, joiners and other format characters take a column but show nothing.
    private static boolean drawn(int cp) {
        return !(cp >= 0xFE00 && cp <= 0xFE0F) && Character.getType(cp) != Character.FORMAT;
    }

    private static Color color(TerminalColor c, TerminalColor dflt) {
        return (c != null ? c : dflt).toAwtColor();
    }

    // ---- keys ----

    private void onKeyPressed(KeyEvent e) {
        skipTyped = false;
        int code = e.getKeyCode();
        boolean shift = e.isShiftDown(), ctrl = e.isControlDown(), alt = e.isAltDown(), meta = e.isMetaDown();
        boolean copyChord = MAC ? meta && !ctrl : ctrl && shift;
        if (copyChord && code == KeyEvent.VK_C) {
            copySelection();
            done(e);
            return;
        }
        if (copyChord && code == KeyEvent.VK_V) {
            paste();
            done(e);
            return;
        }
        if (meta) {
            // Command chords belong to the app.
            skipTyped = true;
            return;
        }
        int mod = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        String s = switch (code) {
            case KeyEvent.VK_ENTER -> "\r";
            case KeyEvent.VK_BACK_SPACE -> ctrl ? "\b" : "\u007f";
            case KeyEvent.VK_TAB -> shift ? "\u001b[Z" : "\t";
            case KeyEvent.VK_ESCAPE -> "\u001b";
            case KeyEvent.VK_UP, KeyEvent.VK_KP_UP -> cursorKey('A', mod);
            case KeyEvent.VK_DOWN, KeyEvent.VK_KP_DOWN -> cursorKey('B', mod);
            case KeyEvent.VK_RIGHT, KeyEvent.VK_KP_RIGHT -> cursorKey('C', mod);
            case KeyEvent.VK_LEFT, KeyEvent.VK_KP_LEFT -> cursorKey('D', mod);
            case KeyEvent.VK_HOME -> cursorKey('H', mod);
            case KeyEvent.VK_END -> cursorKey('F', mod);
            case KeyEvent.VK_INSERT -> tilde(2, mod);
            case KeyEvent.VK_DELETE -> tilde(3, mod);
            case KeyEvent.VK_PAGE_UP -> tilde(5, mod);
            case KeyEvent.VK_PAGE_DOWN -> tilde(6, mod);
            case KeyEvent.VK_F1 -> function('P', mod);
            case KeyEvent.VK_F2 -> function('Q', mod);
            case KeyEvent.VK_F3 -> function('R', mod);
            case KeyEvent.VK_F4 -> function('S', mod);
            case KeyEvent.VK_F5 -> tilde(15, mod);
            case KeyEvent.VK_F6 -> tilde(17, mod);
            case KeyEvent.VK_F7 -> tilde(18, mod);
            case KeyEvent.VK_F8 -> tilde(19, mod);
            case KeyEvent.VK_F9 -> tilde(20, mod);
            case KeyEvent.VK_F10 -> tilde(21, mod);
            case KeyEvent.VK_F11 -> tilde(23, mod);
            case KeyEvent.VK_F12 -> tilde(24, mod);
            default -> null;
        };
        if (s == null) return;
        if (alt && s.length() == 1) s = "\u001b" + s;
        type(s);
        done(e);
    }

    private void onKeyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (skipTyped || c == KeyEvent.CHAR_UNDEFINED || e.isMetaDown()) {
            skipTyped = false;
            return;
        }
        // On macOS Option composes characters; elsewhere Alt sends ESC first.
        type(e.isAltDown() && !MAC ? "\u001b" + c : String.valueOf(c));
        e.consume();
    }

    private void done(KeyEvent e) {
        e.consume();
        skipTyped = true;
    }

    private void type(String s) {
        hasSelection = false;
        toBottom();
        terminal.sendString(s);
    }

    private String cursorKey(char c, int mod) {
        if (mod > 1) return "\u001b[1;" + mod + c;
        return (terminal.isApplicationCursorKeys() ? "\u001bO" : "\u001b[") + c;
    }

    private static String tilde(int n, int mod) {
        return "\u001b[" + n + (mod > 1 ? ";" + mod : "") + "~";
    }

    private static String function(char c, int mod) {
        return mod > 1 ? "\u001b[1;" + mod + c : "\u001bO" + c;
    }

    // ---- copy and paste ----

    private void copySelection() {
        if (!hasSelection) return;
        StringBuilder sb = new StringBuilder();
        buffer.lock();
        try {
            boolean forward = selRow1 < selRow2 || (selRow1 == selRow2 && selCol1 <= selCol2);
            long r1 = forward ? selRow1 : selRow2, r2 = forward ? selRow2 : selRow1;
            long scrolled = buffer.getScrolledOffCount();
            for (long r = r1; r <= r2; r++) {
                long idx = r - scrolled;
                if (idx < -buffer.getHistoryLinesCount() || idx >= buffer.getHeight()) continue;
                TerminalLine line = buffer.getLine((int) idx);
                StringBuilder text = new StringBuilder();
                for (int c = 0; c < line.length(); c++) {
                    int cp = line.getCodePoint(c);
                    if (!selected(r, c) || cp == TerminalLine.WIDE_RIGHT) continue;
                    text.appendCodePoint(cp == 0 ? ' ' : cp);
                }
                sb.append(text.toString().stripTrailing());
                if (r < r2 && !line.isWrapped()) sb.append('\n');
            }
        } finally {
            buffer.unlock();
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
    }

    private void paste() {
        String s;
        try {
            s = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return;
        }
        s = s.replace("\r\n", "\r").replace('\n', '\r');
        if (terminal.isBracketedPaste()) s = "\u001b[200~" + s.replace("\u001b[201~", "") + "\u001b[201~";
        type(s);
    }
}
