package app.dorberex.desktop.ui

/**
 * Orders Dims with non-empty values before those with empty values.
 */
private class DimValuesComparator : Comparator<Dim> {
    override fun compare(a: Dim, b: Dim): Int =
        b.values.isNotEmpty().compareTo(a.values.isNotEmpty())
}
