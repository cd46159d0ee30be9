package app.runner

/** Orders relative paths by slash depth so the folded summary keeps the tree shape. */
internal class DepthComparator : Comparator<String> {
    /**
     * Only slashes are counted, so paths at the same depth compare as 0 and need a tie-breaker.
     */
    override fun compare(a: String, b: String): Int = a.count { it == '/' }.compareTo(b.count { it == '/' })
}
