package app.runner

/** Paths inside version control, dependency and build output folders, which say nothing about how a project runs. */
object IgnoreRules {
    private val ignoredFolders = setOf(
        ".git", ".hg", ".svn", "node_modules", ".gradle", "build", "target", "dist", ".venv", "venv",
        "__pycache__", ".tox", ".dart_tool", "Pods", "DerivedData", ".build", ".idea", ".next", ".nuxt",
    )

    /** True when a folder segment of [path] (not the file name) is one of the ignored folders. */
    fun isIgnored(path: String): Boolean = path.split('/').dropLast(1).any { it in ignoredFolders }
}
