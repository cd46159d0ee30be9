package app.runner

/** Tells a hand-written build.ninja from one that CMake, Meson or another generator wrote. */
object NinjaProject {
    /** False beside a CMakeCache.txt or meson-info/, or when the file opens with a "generated" banner. */
    fun detect(path: String, ctx: ProjectContext): Boolean {
        val dir = ProjectContext.parentDir(path)
        if (ctx.exists(ProjectContext.join(dir, "CMakeCache.txt")) || ctx.isDirectory(ProjectContext.join(dir, "meson-info"))) {
            return false
        }
        val text = ctx.readText(path) ?: return false
        return text.lineSequence().takeWhile { it.startsWith("#") }.none { it.contains("generated", ignoreCase = true) }
    }
}
