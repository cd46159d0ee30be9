package app.runner

/** Uses [delegate] first and falls back to natural order on ties. */
internal class FallbackComparator<T : Comparable<T>>(private val delegate: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = delegate.compare(a, b)
        if (primary != 0) return primary
        // Ties fall back to compareTo, so paths at the same depth get a fixed, repeatable order.
        return compareValues(a, b)
    }
}
