package app.runner

/** Finds qmake project files, which take the project's own name rather than a fixed one. */
object QmakeFiles {
    /** Every `*.pro` file of the project, shallowest first. */
    fun find(ctx: ProjectContext): List<String> =
        ctx.files.filter { it.endsWith(".pro") }.sortedWith(compareBy({ it.count { c -> c == '/' } }, { it }))
}
