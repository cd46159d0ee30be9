/*
 * Parses a dotenv file line by line into an ordered map. Any line that is neither blank, a comment
 * nor a valid assignment stops the whole read with a RunFailure 400 naming its 1-based line, and
 * an unreadable file fails the same way.
 */
package app.runner

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Reads dotenv variables files. */
object EnvFiles {
    /**
     * `NAME=value` lines, optionally after `export `; blank lines and `#` comments are skipped.
     * '…' is literal, "…" understands `\n`, `\t`, `\"` and `\\`.
     */
    fun parse(path: Path): Map<String, String> {
        val lines = try {
            Files.readAllLines(path)
        } catch (_: IOException) {
            throw RunFailure(400, "The variables file $path could not be read.")
        }
        // Keeps file order; a repeated name takes its last value but keeps its first position.
        val values = LinkedHashMap<String, String>()
        lines.forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val entry = line.removePrefix("export ").trimStart()
            // A line without `=` yields an empty name and fails.
            val name = entry.substringBefore('=', "").trim()
            if (name.isEmpty() || name.any(Char::isWhitespace)) fail(path, index, "expected NAME=value")
            values[name] = value(entry.substringAfter('=').trim()) ?: fail(path, index, "a quoted value is not closed")
        }
        return values
    }

    /**
     * Null means an opening quote was never closed; an unquoted value is returned whole, including
     * any trailing `# …` text.
     */
    private fun value(text: String): String? = when {
        // The value ends at the next single quote and text after it is dropped: `'a b' # c` gives
        // `a b`.
        text.startsWith("'") -> text.indexOf('\'', 1).takeIf { it > 0 }?.let { text.substring(1, it) }
        text.startsWith("\"") -> {
            val out = StringBuilder()
            var i = 1
            var closed = false
            while (i < text.length) {
                val c = text[i++]
                if (c == '"') {
                    closed = true
                    break
                }
                // A backslash as the last character is kept as it is.
                if (c != '\\' || i == text.length) {
                    out.append(c)
                    continue
                }
                // Unknown escapes keep their backslash, so `\x` stays `\x`.
                when (val next = text[i++]) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    '"', '\\' -> out.append(next)
                    else -> out.append('\\').append(next)
                }
            }
            out.toString().takeIf { closed }
        }
        else -> text
    }

    private fun fail(path: Path, index: Int, problem: String): Nothing =
        throw RunFailure(400, "The variables file $path has a bad line ${index + 1}: $problem.")
}
