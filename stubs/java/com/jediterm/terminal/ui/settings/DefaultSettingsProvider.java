// A small stand-in for the JediTerm terminal widget, written for this project: default settings.
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Font;

/** Plain defaults: light grey on black, a 14 pt monospace font, 1000 lines of scrollback. */
public class DefaultSettingsProvider implements SettingsProvider {
    @Override
    public TextStyle getDefaultStyle() { return new TextStyle(getDefaultForeground(), getDefaultBackground()); }

    @Override
    public TerminalColor getDefaultForeground() { return new TerminalColor(229, 229, 229); }

    @Override
    public TerminalColor getDefaultBackground() { return new TerminalColor(0, 0, 0); }

    @Override
    public boolean useInverseSelectionColor() { return true; }

    @Override
    public TextStyle getSelectionColor() { return new TextStyle(new TerminalColor(255, 255, 255), new TerminalColor(40, 80, 160)); }

    @Override
    public Font getTerminalFont() { return new Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(getTerminalFontSize()); }

    @Override
    public float getTerminalFontSize() { return 14f; }

    @Override
    public float getLineSpacing() { return 1f; }

    @Override
    public boolean simulateMouseScrollWithArrowKeysInAlternativeScreen() { return false; }

    @Override
    public int getBufferMaxLinesCount() { return 1000; }
}
