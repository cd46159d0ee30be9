package app.runner

internal class DepthComparator : Comparator<String> {
    /**
     * Shallower paths come first; equal depths compare as 0, even for different paths.
     */
    override fun compare(first: String, second: String): Int =
        compareValues(first.count { it == '/' }, second.count { it == '/' })
}
