package com.altatix.projectmodel.ruby

/** The gems a Gemfile declares, in any group. */
class Gemfile(private val gems: Set<String>) {
    fun has(gem: String): Boolean = gem in gems

    companion object {
        private val GEM = Regex("""^\s*gem\s*\(?\s*["']([^"']+)["']""", RegexOption.MULTILINE)

        fun parse(text: String): Gemfile = Gemfile(GEM.findAll(text).map { it.groupValues[1] }.toSet())
    }
}
