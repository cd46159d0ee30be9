/*
 * Turns a Gradle build script into a GradleScript by scanning text. Comments are stripped first,
 * then the top-level brace blocks are found, and plugins, dependencies, tasks, the application
 * block and android settings are read from those blocks with regexes. stripComments, blocks and
 * skipString share one rule for string literals, so braces, semicolons or comment marks inside
 * quotes never count. The quoted-literal pattern built in parse depends on the DSL and is passed
 * on to plugin.
 */
package app.runner

import com.altatix.projectmodel.gradle.AndroidBlock
import com.altatix.projectmodel.gradle.ApplicationBlock
import com.altatix.projectmodel.gradle.GradleDependency
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleTask

/**
 * Reads a Gradle build script as text, since no package parses either DSL. A `.kts` path is the
 * Kotlin DSL, whose strings take double quotes only; Groovy also takes single quotes and `task x`.
 */
object BuildFileParser {
    /** A `{…}` block: the text before its brace, its body, and where the head starts and the body opens. */
    private class Block(val head: String, val body: String, val start: Int, val open: Int)

    private val coordinate = Regex("""[^:\s]+:[^:\s]+(:[^:\s]+)?""")
    private val applyFalse = Regex("""\bapply\s*\(?\s*false\b""")
    /**
     * A statement counts as a dependency only when it opens with an identifier followed by `(`, a
     * space or a quote, as in `implementation("a:b:1")` or `api 'a:b'`.
     */
    private val configurationCall = Regex("""^[A-Za-z]\w*\s*[( '"]""")

    fun parse(path: String, content: String): GradleScript {
        val kotlin = path.endsWith(".kts")
        val quoteMark = if (kotlin) "\"" else "[\"']"
        /**
         * Group 1 is the literal's content, which may hold neither quote kind nor a newline, so
         * `"a'b"` does not match.
         */
        val str = "$quoteMark([^\"'\\n]*)$quoteMark"
        val text = stripComments(content)
        val top = blocks(text)
        fun literal(s: String) = Regex(str).find(s)?.groupValues?.get(1)
        fun value(name: String, body: String?) =
            body?.let { Regex("""\b$name\s*=?\s*$str""").find(it)?.groupValues?.get(1) }
        fun List<Block>.named(head: String) = firstOrNull { it.head == head }

        /**
         * One plugin per statement of the `plugins {}` blocks, without those marked `apply false`,
         * plus every Groovy-style `apply plugin:` found anywhere in the text.
         */
        val plugins = top.filter { it.head == "plugins" }.flatMap { statements(it.body) }
            .filterNot { applyFalse.containsMatchIn(it) }
            .mapNotNull { plugin(it, str) } +
            Regex("""\bapply\s*\(?\s*plugin\s*[:=]\s*$str""").findAll(text).map { GradlePlugin(it.groupValues[1], false) }
        /**
         * The coordinate is kept only when the first quoted literal has the form group:name or
         * group:name:version, so `implementation(project(":app"))` gives a dependency with null.
         */
        val dependencies = top.filter { it.head == "dependencies" }.flatMap { statements(it.body) }
            .filter { configurationCall.containsMatchIn(it) }
            .map { GradleDependency(literal(it)?.takeIf(coordinate::matches)) }
        val taskPattern = """\btasks\.register\s*(?:<[^>]*>)?\s*\(\s*$str""" +
            if (kotlin) "" else """|^[ \t]*task\s+([A-Za-z_]\w*)"""
        val tasks = Regex(taskPattern, RegexOption.MULTILINE).findAll(text).map { m ->
            val block = top.firstOrNull { m.range.first in it.start until it.open }
            // The register form fills group 1; the Groovy `task x` alternative leaves group 1
            // empty and fills group 2, which the Kotlin pattern lacks, hence getOrElse.
            GradleTask(m.groupValues[1].ifEmpty { m.groupValues.getOrElse(2) { "" } }, value("description", block?.body))
        }.toList()
        val android = top.named("android")?.let { block ->
            val inner = blocks(block.body)
            // Flavor names are the heads of the blocks in productFlavors, unquoted when written as
            // `create("free")`.
            val flavors = inner.named("productFlavors")?.let { p -> blocks(p.body).map { literal(it.head) ?: it.head } }
            val debug = blocks(inner.named("buildTypes")?.body.orEmpty())
                .firstOrNull { it.head == "debug" || literal(it.head) == "debug" }
            // applicationId in defaultConfig wins; the namespace in the android block is the
            // fallback.
            val id = value("applicationId", inner.named("defaultConfig")?.body) ?: value("namespace", block.body)
            // The debug suffix is appended: `com.a` with `.debug` gives `com.a.debug`; with no id
            // the result stays null.
            AndroidBlock(flavors, id?.plus(value("applicationIdSuffix", debug?.body).orEmpty()))
        }
        return GradleScript(plugins, dependencies, top.named("application")?.let { ApplicationBlock() }, tasks, android)
    }

    /** `id("x")`, `id 'x'`, `kotlin("jvm")`, `alias(libs.plugins.a.b)` or a bare id such as `application`. */
    private fun plugin(s: String, str: String): GradlePlugin? {
        fun find(pattern: String) = Regex(pattern).find(s)?.groupValues?.get(1)
        // Tried in this order; only the alias form is marked true, and the last pattern accepts a
        // statement that is one identifier, optionally in backticks.
        return find("""^id\s*\(?\s*$str""")?.let { GradlePlugin(it, false) }
            ?: find("""^kotlin\s*\(\s*$str""")?.let { GradlePlugin("org.jetbrains.kotlin.$it", false) }
            ?: find("""^alias\s*\(\s*\w+\.plugins\.([\w.]+)""")?.let { GradlePlugin(it, true) }
            ?: find("""^`?([A-Za-z][\w-]*)`?$""")?.let { GradlePlugin(it, false) }
    }

    /**
     * Splits on newlines and semicolons only, so a call spread over several lines yields separate
     * pieces.
     */
    private fun statements(body: String) = body.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }

    /** The blocks at the top level of [text], in order. */
    private fun blocks(text: String): List<Block> {
        val found = mutableListOf<Block>()
        var depth = 0
        // While parentheses are open, newlines do not restart the head, so
        // `tasks.register(\n"x"\n) {` keeps its whole head.
        var parens = 0
        var start = 0
        var open = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Strings are skipped whole so braces or parentheses inside them do not count;
                // continue skips the i++ because skipString already returns the next index.
                c == '"' || c == '\'' -> { i = skipString(text, i); continue }
                c == '(' -> parens++
                c == ')' -> parens--
                c == '{' -> if (depth++ == 0) open = i
                // A stray `}` at depth 0 is ignored instead of driving depth negative.
                c == '}' -> if (depth > 0 && --depth == 0) {
                    found += Block(text.substring(start, open).trim(), text.substring(open + 1, i), start, open)
                    start = i + 1
                }
                // At top level a newline or semicolon ends a statement, so in `x = 1\nandroid {`
                // the head is just `android`.
                depth == 0 && parens <= 0 && (c == '\n' || c == ';') -> start = i + 1
            }
            i++
        }
        return found
    }

    /** The index just past the string literal that opens at [from]; an unclosed one-quote string ends at the line's end. */
    private fun skipString(text: String, from: Int): Int {
        val mark = text[from]
        // A run of three quote marks opens a string that ends only at the next such run and may
        // span lines.
        val quote = if (text.startsWith("$mark$mark$mark", from)) "$mark$mark$mark" else "$mark"
        var i = from + quote.length
        while (i < text.length && !text.startsWith(quote, i) && !(quote.length == 1 && text[i] == '\n')) {
            // A backslash skips the next character, so `"a\"b"` does not end at the escaped quote.
            i += if (text[i] == '\\') 2 else 1
        }
        // For an unclosed string i sits at a newline or the end; minOf covers a backslash that
        // moved i past the end.
        return if (text.startsWith(quote, i)) i + quote.length else minOf(i, text.length)
    }

    private fun stripComments(text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            when {
                // Strings are copied unchanged, so a `//` inside a quoted URL is not taken for a
                // comment.
                text[i] == '"' || text[i] == '\'' -> skipString(text, i).let { append(text, i, it); i = it }
                // The newline itself is kept, so statement splitting by line still works
                // afterwards.
                text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                text.startsWith("/*", i) -> {
                    i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    append(' ')
                }
                else -> append(text[i++])
            }
        }
    }
}
