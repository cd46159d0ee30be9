package com.altatix.projectmodel.scala

/** The modules a Mill build file (`build.mill`, `build.sc`) declares. */
data class MillBuild(val modules: List<MillModule>) {
    companion object {
        private val comments = Regex("""//[^\n]*|/\*[\s\S]*?\*/""")
        private val token = Regex("""\bobject\s+(\w+)\s+extends\s+([^{}\n]*)(\{)?|\{|}""")
        private val namedModule = Regex("""\wModule""")

        /**
         * Every `object x extends …Module`/`…Tests`, with the objects around it giving its dotted path. A bare
         * `Module` (or `mill.Module`) only groups other modules and has no row of its own.
         */
        fun parse(text: String): MillBuild {
            val modules = mutableListOf<MillModule>()
            // The open braces; an object's body holds its name, any other brace null.
            val open = ArrayDeque<String?>()
            for (m in token.findAll(comments.replace(text, ""))) {
                val (name, supertypes, body) = m.destructured
                when {
                    name.isNotEmpty() -> {
                        if (namedModule.containsMatchIn(supertypes) || "Tests" in supertypes) {
                            val path = (open.filterNotNull() + name).joinToString(".")
                            modules += MillModule(path, "Tests" in supertypes || "TestModule" in supertypes)
                        }
                        if (body.isNotEmpty()) open.addLast(name)
                    }
                    m.value == "{" -> open.addLast(null)
                    else -> open.removeLastOrNull()
                }
            }
            return MillBuild(modules)
        }
    }
}

/** [path] is dotted, as Mill names it on the command line: `foo.test`. */
data class MillModule(val path: String, val test: Boolean)
