package app.runner

/**
 * [Comparator] combinator that breaks ties using [compareValues].
 */
internal class FallbackComparator(private val comparator: Comparator<String>) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        // Ties fall to string order, so distinct keys never compare equal in a sorted map.
        val result = comparator.compare(first, second)
        return if (result != 0) result else compareValues(first, second)
    }
}
