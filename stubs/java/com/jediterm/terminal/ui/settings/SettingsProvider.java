// A small stand-in for the JediTerm terminal widget, written for this project: the terminal's settings.
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Font;

/** What the terminal widget reads from its settings. */
public interface SettingsProvider {
    TextStyle getDefaultStyle();

    TerminalColor getDefaultForeground();

    TerminalColor getDefaultBackground();

    /** Selected text is drawn with its colours swapped rather than in {@link #getSelectionColor()}. */
    boolean useInverseSelectionColor();

    TextStyle getSelectionColor();

    Font getTerminalFont();

    float getTerminalFontSize();

    float getLineSpacing();

    /** In the alternate screen, a wheel scroll the program doesn't take as mouse reports is sent as arrow keys. */
    boolean simulateMouseScrollWithArrowKeysInAlternativeScreen();

    /** Lines kept in the scrollback. */
    int getBufferMaxLinesCount();
}
