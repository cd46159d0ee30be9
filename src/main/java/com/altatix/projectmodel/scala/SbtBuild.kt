package com.altatix.projectmodel.scala

/** The projects a `build.sbt` declares. */
data class SbtBuild(val projects: List<SbtProject>) {
    companion object {
        private val comments = Regex("""//[^\n]*|/\*[\s\S]*?\*/""")
        private val declaration = Regex("""\blazy\s+val\s+(\w+)\s*=\s*\(?\s*project\b""")
        private val baseDir = Regex("""\bin\s*\(?\s*file\s*\(\s*"([^"]*)"""")

        /** Each `lazy val x = project…` is one project, in `file("…")` or else in `x`; none means one root project. */
        fun parse(text: String): SbtBuild {
            val source = comments.replace(text, "")
            val found = declaration.findAll(source).toList()
            val projects = found.mapIndexed { i, m ->
                val settings = source.substring(m.range.last + 1, found.getOrNull(i + 1)?.range?.first ?: source.length)
                val dir = baseDir.find(settings)?.groupValues?.get(1)?.removePrefix("./")?.trim('/')
                SbtProject(m.groupValues[1], if (dir == ".") "" else dir ?: m.groupValues[1])
            }
            return SbtBuild(projects.ifEmpty { listOf(SbtProject("root", "")) })
        }
    }
}

/** [dir] is relative to the build, "" for the build's own folder. */
data class SbtProject(val id: String, val dir: String)
