package app.runner

import com.altatix.projectmodel.ShellWord

/** POSIX word splitting and quote removal for one script line; no expansion is performed. */
object ShellSplitter {
    private const val OPERATORS = ";&|()<>"

    /** The words of [script]; operators and redirections become words with a null literal. */
    fun split(script: String): List<ShellWord> {
        val words = mutableListOf<ShellWord>()
        var i = 0
        while (i < script.length) {
            val c = script[i]
            when {
                c == '\n' -> words += ShellWord("\n", null, false).also { i++ }
                c.isWhitespace() -> i++
                c == '#' -> i = script.indexOf('\n', i).let { if (it < 0) script.length else it }
                c in OPERATORS -> {
                    val start = i
                    i = skipOperator(script, i)
                    words += ShellWord(script.substring(start, i), null, false)
                }
                else -> {
                    val start = i
                    val value = StringBuilder()
                    var plain = true
                    var substitutes = false
                    // A leading unquoted tilde expands to a home folder.
                    if (c == '~') plain = false
                    while (i < script.length && !script[i].isWhitespace() && script[i] !in OPERATORS) {
                        val ch = script[i]
                        when (ch) {
                            '\\' -> {
                                if (i + 1 < script.length && script[i + 1] != '\n') value.append(script[i + 1])
                                i += 2
                            }
                            '\'' -> {
                                val end = script.indexOf('\'', i + 1).let { if (it < 0) script.length else it }
                                value.append(script, i + 1, end)
                                i = end + 1
                            }
                            '"' -> {
                                i++
                                while (i < script.length && script[i] != '"') {
                                    val q = script[i]
                                    if (q == '\\' && i + 1 < script.length && script[i + 1] in "$`\"\\\n") {
                                        if (script[i + 1] != '\n') value.append(script[i + 1])
                                        i += 2
                                    } else if (isSubstitution(script, i)) {
                                        substitutes = true
                                        i = skipSubstitution(script, i)
                                    } else {
                                        value.append(q)
                                        i++
                                    }
                                }
                                i++
                            }
                            else -> if (isSubstitution(script, i)) {
                                substitutes = true
                                i = skipSubstitution(script, i)
                            } else {
                                if (ch in "*?[") plain = false
                                value.append(ch)
                                i++
                            }
                        }
                    }
                    val text = script.substring(start, minOf(i, script.length))
                    // Digits written straight before a redirection are its file descriptor.
                    if (i < script.length && script[i] in "<>" && text.all { it.isDigit() }) {
                        i = skipOperator(script, i)
                        words += ShellWord(script.substring(start, i), null, false)
                    } else {
                        words += ShellWord(text, if (plain && !substitutes) value.toString() else null, substitutes)
                    }
                }
            }
        }
        return words
    }

    /** The index past the operator at [i]; a duplication such as `>&2` or `<&-` keeps its target. */
    private fun skipOperator(s: String, i: Int): Int {
        var j = i
        while (j < s.length && s[j] in OPERATORS) j++
        if (s.substring(i, j).let { it.endsWith(">&") || it.endsWith("<&") }) {
            while (j < s.length && (s[j].isDigit() || s[j] == '-')) j++
        }
        return j
    }

    /** A backtick, or a `$` followed by a name, a special parameter, `{` or `(`. */
    private fun isSubstitution(s: String, i: Int): Boolean =
        s[i] == '`' || s[i] == '$' && i + 1 < s.length &&
            (s[i + 1].isLetterOrDigit() || s[i + 1] in "_{(@*#?-$!")

    /** The index just past the substitution starting at [i]. */
    private fun skipSubstitution(s: String, i: Int): Int {
        if (s[i] == '`') {
            var j = i + 1
            while (j < s.length && s[j] != '`') j += if (s[j] == '\\') 2 else 1
            return minOf(j + 1, s.length)
        }
        val open = s[i + 1]
        if (open == '{' || open == '(') {
            val close = if (open == '{') '}' else ')'
            var depth = 0
            var j = i + 1
            while (j < s.length) {
                when (s[j]) {
                    '\\' -> j++
                    '\'' -> if (open == '(') j = s.indexOf('\'', j + 1).let { if (it < 0) s.length else it }
                    open -> depth++
                    close -> if (--depth == 0) return j + 1
                }
                j++
            }
            return s.length
        }
        if (!s[i + 1].isLetter() && s[i + 1] != '_') return i + 2
        var j = i + 1
        while (j < s.length && (s[j].isLetterOrDigit() || s[j] == '_')) j++
        return j
    }
}
