package app.runner

/** What a Go file declares up front: its package clause, or null when there is none. */
data class GoSource(val packageName: String?)

/** Reads a Go file's package clause, after the comments and build tags that may precede it. */
object SourceParser {
    // One blank run or comment per match; parse skips them one after another.
    private val LEADING = Regex("""[\s\uFEFF]+|//[^\n]*|/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL)
    private val PACKAGE = Regex("""package\s+([\p{L}_][\p{L}\p{N}_]*)""")

    fun parse(text: String): GoSource {
        var start = 0
        while (true) start = LEADING.matchAt(text, start)?.range?.let { it.last + 1 } ?: break
        return GoSource(PACKAGE.matchAt(text, start)?.groupValues?.get(1))
    }
}
