package app.runner

/** A target of a Makefile; [note] is the `## …` text on its rule line. */
data class MakeTarget(val name: String, val note: String?)

/** Reads the explicit targets of a Makefile, as text. */
object MakeTargets {
    /** The names GNU make looks for, in its order. */
    val MAKEFILE_NAMES: LinkedHashSet<String> = linkedSetOf("GNUmakefile", "makefile", "Makefile")

    private val continuation = Regex("""\\\r?\n""")
    private val rule = Regex("""^([^\s:#=][^:#=]*?)\s*::?(?![:=])(.*)$""")

    /** True when [path] is the first of [MAKEFILE_NAMES] present in its folder, the one make reads. */
    fun isMakefile(path: String, ctx: ProjectContext): Boolean {
        val dir = ProjectContext.parentDir(path)
        return MAKEFILE_NAMES.map { ProjectContext.join(dir, it) }.firstOrNull { it in ctx.files } == path
    }

    fun makeCommand(path: String): String = "make"

    /** The explicit targets in file order, without `.SPECIAL` names, pattern rules and variable-named targets. */
    fun targets(path: String, ctx: ProjectContext): List<MakeTarget> {
        val text = ctx.readText(path)?.replace(continuation, " ") ?: return emptyList()
        return text.lines().flatMap { line ->
            val m = rule.find(line) ?: return@flatMap emptyList()
            val note = m.groupValues[2].substringAfter("##", "").trim().ifEmpty { null }
            m.groupValues[1].split(' ', '\t').filter { name ->
                name.isNotEmpty() && !name.startsWith(".") && '%' !in name && '$' !in name
            }.map { MakeTarget(it, note) }
        }.distinctBy { it.name }
    }
}
