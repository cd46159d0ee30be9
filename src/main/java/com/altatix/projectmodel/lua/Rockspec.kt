package com.altatix.projectmodel.lua

/**
 * What runs need from a LuaRocks rockspec: the package name, the programs `build.install.bin`
 * installs (name to script), the string entries of `build.modules` (module to file) and `test.type`.
 */
data class Rockspec(
    val name: String?,
    val programs: Map<String, String>,
    val modules: Map<String, String>,
    val testType: String?,
) {
    companion object {
        /** Null when the text cannot be read (an unclosed string, comment or table). */
        fun parse(text: String): Rockspec? {
            val top = runCatching { LuaTableReader(text).readChunk() }.getOrNull() ?: return null
            val build = top["build"] as? Map<*, *>
            val bin = (build?.get("install") as? Map<*, *>)?.get("bin") as? Map<*, *>
            return Rockspec(
                name = top["package"] as? String,
                programs = bin.orEmpty().entries.mapNotNull { (key, file) ->
                    if (file !is String) return@mapNotNull null
                    // An array entry is named after its file, without the extension.
                    (key as? String ?: file.substringAfterLast('/').substringBeforeLast('.')) to file
                }.toMap(),
                modules = (build?.get("modules") as? Map<*, *>).orEmpty().entries
                    .mapNotNull { (module, file) -> if (module is String && file is String) module to file else null }
                    .toMap(),
                testType = (top["test"] as? Map<*, *>)?.get("type") as? String,
            )
        }
    }
}

/**
 * Reads the `name = value` assignments of a Lua data file. Values are strings (quoted or long
 * brackets, joined with `..`) and tables (`k = v`, `["k"] = v`, positional entries keyed 1, 2, …);
 * anything else (numbers, names, calls) reads as null. A string token carries a leading `"`.
 */
private class LuaTableReader(private val text: String) {
    private var pos = 0

    fun readChunk(): Map<String, Any?> {
        val values = LinkedHashMap<String, Any?>()
        while (true) {
            val token = next() ?: return values
            if (NAME.matches(token) && peek() == "=") {
                next()
                values[token] = value()
            }
        }
    }

    private fun value(): Any? {
        val token = next() ?: error("value expected")
        val result: Any? = when {
            token == "{" -> table()
            token.startsWith("\"") -> token.substring(1)
            else -> null
        }
        if (peek() != "..") return result
        next()
        val rest = value()
        return if (result is String && rest is String) result + rest else null
    }

    private fun table(): Map<Any, Any?> {
        val entries = LinkedHashMap<Any, Any?>()
        var index = 0
        while (true) {
            val token = peek() ?: error("unclosed table")
            when {
                token == "}" -> { next(); return entries }
                token == "," || token == ";" -> next()
                token == "[" -> {
                    next()
                    val key = value()
                    if (next() != "]" || next() != "=") error("bad key")
                    val entry = value()
                    if (key != null) entries[key] = entry
                }
                NAME.matches(token) && peek(2) == "=" -> {
                    next()
                    next()
                    entries[token] = value()
                }
                else -> entries[++index] = value()
            }
        }
    }

    private fun peek(count: Int = 1): String? {
        val saved = pos
        var token: String? = null
        repeat(count) { token = next() }
        pos = saved
        return token
    }

    private fun next(): String? {
        while (pos < text.length) {
            val c = text[pos]
            when {
                c.isWhitespace() -> pos++
                text.startsWith("--", pos) -> {
                    pos += 2
                    if (!text.startsWith("[", pos) || longBracket() == null) {
                        pos = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
                    }
                }
                c == '"' || c == '\'' -> return "\"" + quoted(c)
                c == '[' -> return longBracket()?.let { "\"" + it } ?: "[".also { pos++ }
                text.startsWith("..", pos) -> return "..".also { pos += 2 }
                else -> {
                    val word = WORD.matchAt(text, pos)?.value ?: c.toString()
                    pos += word.length
                    return word
                }
            }
        }
        return null
    }

    private fun quoted(quote: Char): String {
        val out = StringBuilder()
        pos++
        while (true) {
            when (val c = text.getOrNull(pos++)) {
                null, '\n' -> error("unclosed string")
                quote -> return out.toString()
                '\\' -> when (val escaped = text.getOrNull(pos++) ?: error("unclosed string")) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    else -> out.append(escaped)
                }
                else -> out.append(c)
            }
        }
    }

    /** At a `[`: the text of a `[[…]]` or `[==[…]==]` bracket, or null (position kept) when it is none. */
    private fun longBracket(): String? {
        var open = pos + 1
        while (text.getOrNull(open) == '=') open++
        if (text.getOrNull(open) != '[') return null
        val close = "]" + "=".repeat(open - pos - 1) + "]"
        val end = text.indexOf(close, open + 1).takeIf { it >= 0 } ?: error("unclosed long bracket")
        pos = end + close.length
        return text.substring(open + 1, end).removePrefix("\n")
    }

    private companion object {
        val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")
        val WORD = Regex("[0-9][0-9A-Za-z_.]*|[A-Za-z_][A-Za-z0-9_]*")
    }
}
