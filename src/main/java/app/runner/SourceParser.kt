package app.runner

/** What a Go file declares up front: its package clause, or null when there is none. */
data class GoSource(val packageName: String?)

/** Reads a Go file's package clause, after the comments and build tags that may precede it. */
object SourceParser {
    private val LEADING = Regex("""\A(?:[\s\uFEFF]+|//[^\n]*|/\*.*?\*/)*""", RegexOption.DOT_MATCHES_ALL)
    private val PACKAGE = Regex("""\Apackage\s+([\p{L}_][\p{L}\p{N}_]*)""")

    fun parse(text: String): GoSource {
        val start = LEADING.find(text)?.range?.let { it.last + 1 } ?: 0
        return GoSource(PACKAGE.find(text.substring(start))?.groupValues?.get(1))
    }
}
