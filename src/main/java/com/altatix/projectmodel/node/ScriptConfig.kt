package com.altatix.projectmodel.node

/**
 * The top-level object of a JavaScript/TypeScript tool config: its property names ([keys]), the
 * values written as plain strings ([strings]) and the property names of object values ([nested]).
 */
data class ScriptConfig(
    val strings: Map<String, String>,
    val nested: Map<String, Set<String>>,
    val keys: Set<String>,
) {
    companion object {
        /**
         * Reads the object of `defineConfig({…})`, `export default {…}` or `module.exports = {…}`,
         * whichever comes first; null when there is none. A TypeScript [fileName] (`.ts`, `.mts`,
         * `.cts`) may pass type arguments, as in `defineConfig<Options>({…})`.
         */
        fun parse(fileName: String, content: String): ScriptConfig? {
            val tokens = ConfigTokenizer(content, fileName.endsWith("ts")).tokens()
            val start = tokens.indices.firstOrNull { i ->
                tokens[i] == "{" && (
                    tokens.subList(maxOf(0, i - 2), i) == listOf("defineConfig", "(") ||
                        tokens.subList(maxOf(0, i - 2), i) == listOf("export", "default") ||
                        tokens.subList(maxOf(0, i - 4), i) == listOf("module", ".", "exports", "=")
                    )
            } ?: return null
            return ObjectReader(tokens, start).read()
        }
    }
}

/**
 * Reads an object literal from [tokens], starting at the `{` at [pos]. A string token carries a
 * leading `"`; a template with substitutions is the token "`" and never counts as a string.
 */
private class ObjectReader(private val tokens: List<String>, private var pos: Int) {
    /** Reads the object at [pos] and leaves [pos] on its closing `}`. */
    fun read(): ScriptConfig {
        val keys = LinkedHashSet<String>()
        val strings = LinkedHashMap<String, String>()
        val nested = LinkedHashMap<String, Set<String>>()
        pos++
        while (pos < tokens.size && tokens[pos] != "}") {
            val token = tokens[pos]
            // Spreads and computed names give no key.
            val key = when {
                token == "," -> null.also { pos++ }
                token[0] == '"' -> token.substring(1)
                token[0].isJavaIdentifierPart() -> token
                else -> null.also {
                    pos++
                    skipValue()
                }
            } ?: continue
            keys += key
            // A shorthand property or a method has no `key: value` form.
            if (tokens.getOrNull(pos + 1) != ":") {
                pos++
                skipValue()
                continue
            }
            pos += 2
            val value = tokens.getOrNull(pos) ?: break
            when {
                value == "{" -> nested[key] = read().keys.also { pos++ }
                value[0] == '"' && tokens.getOrNull(pos + 1).let { it == "," || it == "}" } ->
                    strings[key] = value.substring(1).also { pos++ }
                else -> skipValue()
            }
        }
        return ScriptConfig(strings, nested, keys)
    }

    /** Moves past one value, up to the `,` or `}` that ends it. */
    private fun skipValue() {
        var depth = 0
        while (pos < tokens.size) {
            when (tokens[pos]) {
                "{", "(", "[" -> depth++
                "}", ")", "]" -> if (depth == 0) return else depth--
                "," -> if (depth == 0) return
            }
            pos++
        }
    }
}

/** Splits JavaScript or TypeScript text into tokens, dropping whitespace and comments. */
private class ConfigTokenizer(private val text: String, private val typeScript: Boolean) {
    private var i = 0
    private val out = mutableListOf<String>()

    fun tokens(): List<String> {
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                c == '"' || c == '\'' -> out += quoted(c)
                c == '`' -> out += template()
                c == '/' && (out.lastOrNull() ?: "(") in REGEX_AFTER -> regex()
                c.isJavaIdentifierPart() -> {
                    val start = i
                    while (i < text.length && text[i].isJavaIdentifierPart()) i++
                    out += text.substring(start, i)
                }
                // Type arguments such as `defineConfig<Options>(` are dropped.
                typeScript && c == '<' && out.lastOrNull() == "defineConfig" ->
                    i = text.indexOf('(', i).let { if (it < 0) text.length else it }
                text.startsWith("...", i) -> out += "...".also { i += 3 }
                else -> out += c.toString().also { i++ }
            }
        }
        return out
    }

    /** A quoted string with its escapes resolved, as a `"`-led token. */
    private fun quoted(quote: Char): String {
        val value = StringBuilder("\"")
        i++
        while (i < text.length && text[i] != quote) {
            if (text[i] == '\\' && i + 1 < text.length) {
                i++
                value.append(ESCAPES[text[i]] ?: text[i])
            } else {
                value.append(text[i])
            }
            i++
        }
        i++
        return value.toString()
    }

    /** A template literal: a string token without `${…}`, else "`". */
    private fun template(): String {
        val value = StringBuilder("\"")
        var substituted = false
        i++
        while (i < text.length && text[i] != '`') {
            if (text[i] == '\\' && i + 1 < text.length) {
                value.append(ESCAPES[text[++i]] ?: text[i])
            } else if (text.startsWith("\${", i)) {
                substituted = true
                var depth = 0
                while (i < text.length && !(text[i] == '}' && --depth == 0)) {
                    if (text[i] == '{') depth++
                    i++
                }
            } else {
                value.append(text[i])
            }
            i++
        }
        i++
        return if (substituted) "`" else value.toString()
    }

    /** Skips a regular expression literal with its flags, leaving a "/" token. */
    private fun regex() {
        var inClass = false
        i++
        while (i < text.length && text[i] != '\n' && (inClass || text[i] != '/')) {
            when (text[i]) {
                '\\' -> i++
                '[' -> inClass = true
                ']' -> inClass = false
            }
            i++
        }
        i++
        while (i < text.length && text[i].isLetter()) i++
        out += "/"
    }

    private companion object {
        val ESCAPES = mapOf('n' to '\n', 't' to '\t', 'r' to '\r')

        /** Tokens after which a `/` starts a regular expression rather than a division. */
        val REGEX_AFTER = setOf(":", ",", "(", "[", "=", "!", "&", "|", "?", "{", ";", "return")
    }
}
