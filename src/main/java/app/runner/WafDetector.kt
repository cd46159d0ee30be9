package app.runner

/** Reads the commands a wscript defines. */
object WafDetector {
    private val topLevelDef = Regex("""(?m)^def\s+(\w+)\s*\(""")

    /** True when the wscript defines `configure`. */
    fun detects(path: String, ctx: ProjectContext): Boolean = "configure" in targets(path, ctx)

    /** The top-level functions of the wscript, in file order, except those starting with `_`. */
    fun targets(path: String, ctx: ProjectContext): List<String> =
        ctx.readText(path)?.let { text -> topLevelDef.findAll(text).map { it.groupValues[1] }.filterNot { it.startsWith("_") }.toList() }
            ?: emptyList()

    /** The commands waf itself provides, or that a wscript defines only as hooks. */
    fun builtinTargets(): Set<String> =
        setOf("options", "init", "shutdown", "dist", "distcheck", "distclean", "clean", "install", "uninstall", "list", "step")
}
