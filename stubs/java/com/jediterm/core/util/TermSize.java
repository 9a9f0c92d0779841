// A small stand-in for the JediTerm terminal widget, written for this project: a terminal size.
package com.jediterm.core.util;

/** A terminal size in columns and rows. */
public final class TermSize {
    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() { return columns; }

    public int getRows() { return rows; }

    @Override
    public boolean equals(Object o) {
        return o instanceof TermSize t && t.columns == columns && t.rows == rows;
    }

    @Override
    public int hashCode() { return columns * 31 + rows; }

    @Override
    public String toString() { return columns + "x" + rows; }
}
