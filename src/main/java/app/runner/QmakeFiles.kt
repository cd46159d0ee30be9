package app.runner

/** Finds qmake project files, which take the project's own name rather than a fixed one. */
object QmakeFiles {
    /** Every `*.pro` file of the project, shallowest first. */
    fun find(ctx: ProjectContext): List<String> = RunOptions(ctx.files).filter(setOf("*.pro"))
}
