// A small stand-in for the JediTerm terminal widget, written for this project: the byte pipe to the program.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The connection to the program behind a terminal. */
public interface TtyConnector {
    /** Blocks until output is there; returns the number of chars read, or -1 at the end. */
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    default void write(String string) throws IOException {
        write(string.getBytes(StandardCharsets.UTF_8));
    }

    boolean isConnected();

    /** The terminal's size changed. */
    default void resize(TermSize termSize) {}

    String getName();

    void close();
}
