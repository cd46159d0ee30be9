package app.runner

import com.altatix.projectmodel.nativebuild.AutotoolsProgram

/** Reads the programs an Autotools project in [projectDir] builds from its Makefile.am files. */
class AutotoolsDetector(private val projectDir: String) {

    /** Every `<prefix>_PROGRAMS` entry of the Makefile.am files under the project, in file order. */
    fun detect(ctx: ProjectContext): List<AutotoolsProgram> =
        ctx.listFiles(projectDir).filter { it.substringAfterLast('/') == "Makefile.am" }.flatMap { rel ->
            val file = ProjectContext.join(projectDir, rel)
            val text = ctx.readText(file)?.replace(continuation, " ") ?: return@flatMap emptyList()
            programs.findAll(text).flatMap { m ->
                m.groupValues[2].substringBefore('#').split(' ', '\t')
                    .filter { programName.matches(it) }
                    .map { AutotoolsProgram(it, ProjectContext.join(ProjectContext.parentDir(rel), it), m.groupValues[1], file) }
            }.toList()
        }

    companion object {
        private val continuation = Regex("""\\\r?\n""")
        private val programs = Regex("""(?m)^[ \t]*(\w+)_PROGRAMS[ \t]*\+?=(.*)$""")
        private val programName = Regex("""[\w./+-]+""")

        fun configFileNames(): Set<String> = setOf("configure.ac", "configure.in")

        /**
         * True for configure.ac, or configure.in with no configure.ac beside it, when it calls
         * AM_INIT_AUTOMAKE or a Makefile.am sits beside it.
         */
        fun isAutotoolsProject(path: String, ctx: ProjectContext): Boolean {
            val dir = ProjectContext.parentDir(path)
            when (path.substringAfterLast('/')) {
                "configure.ac" -> Unit
                "configure.in" -> if (ctx.exists(ProjectContext.join(dir, "configure.ac"))) return false
                else -> return false
            }
            val text = ctx.readText(path) ?: return false
            return text.contains("AM_INIT_AUTOMAKE") || ctx.isFile(ProjectContext.join(dir, "Makefile.am"))
        }
    }
}
