/*
 * Builds a plain-text project summary: a listing of the non-ignored files, the text of recognised
 * build files, and the files or folders the developer pointed at. buildSummary filters and sorts
 * the file list, passes it to describeFiles, adds build files through appendFile, then resolves
 * each pointed entry. describeFiles folds deep folders through foldByDepth when the listing passes
 * 400 lines. The constants cap how many build files and pointed entries are expanded.
 */
package app.runner

object ProjectSummary {

    /** File names whose contents are included in the summary. */
    private val buildFileNames = setOf(
        "package.json", "build.gradle", "build.gradle.kts", "settings.gradle",
        "settings.gradle.kts", "pom.xml", "Cargo.toml", "go.mod", "pyproject.toml",
        "requirements.txt", "manage.py", "Pipfile", "Makefile", "makefile", "GNUmakefile",
        "justfile", "Justfile", "Taskfile.yml", "docker-compose.yml", "docker-compose.yaml",
        "compose.yml", "compose.yaml", "Procfile", "Dockerfile", "deno.json", "deno.jsonc",
        "composer.json", "Gemfile", "mix.exs", "Package.swift", "project.yml", "Project.swift",
        "README.md", "README",
    )

    private const val MAX_ROOT_FILES = 14
    private const val MAX_POINTED = 8
    private const val MAX_FILES_LINES = 400

    /**
     * Summarises the project: its file list, the contents of its build files, and the
     * files or folders the developer pointed at.
     */
    fun buildSummary(project: ProjectContext, pointed: List<String>): String {
        // Sorting by slash depth, then by natural order, puts "package.json" before
        // "web/package.json", so the 14-file cap keeps the top-level build files.
        val files = project.files.filterNot(IgnoreRules::isIgnored)
            .sortedWith(FallbackComparator(DepthComparator()))
        // Only the last path segment is compared, so "tools/Makefile" also counts as a build file.
        val roots = files.filter { it.substringAfterLast('/') in buildFileNames }
        val out = StringBuilder()
        out.append("Project folder: ").append(project.root).append('\n')
        out.append(describeFiles(files, ""))
        for (name in roots.take(MAX_ROOT_FILES)) appendFile(out, project, name)
        if (roots.size > MAX_ROOT_FILES) {
            out.append('\n').append("Build files not shown here (")
                .append(roots.size - MAX_ROOT_FILES).append("), deeper in the folder: ")
                .append(roots.drop(MAX_ROOT_FILES).joinToString()).append('\n')
        }
        if (pointed.isNotEmpty()) {
            out.append('\n').append("The developer pointed at these:").append('\n')
            for (p in pointed.distinct().take(MAX_POINTED)) {
                // Example: " ./src/ " becomes "./src/" after trim(), "./src" after trim('/'), and
                // "src" after removePrefix.
                val rel = p.trim().trim('/').removePrefix("./")
                when {
                    project.isFile(rel) -> appendFile(out, project, rel)
                    // Matching on "$rel/" keeps "src" from matching "srcx/a.kt", and the folder's
                    // files are listed relative to the folder.
                    files.any { it.startsWith("$rel/") } -> // a pointed folder: name its files too
                        out.append(describeFiles(files.filter { it.startsWith("$rel/") }.map { it.removePrefix("$rel/") }, rel))
                    else -> out.append("--- ").append(rel).append(" --- (not in the project)").appendLine()
                }
            }
            // The count uses distinct(), so a repeated mention never pushes an entry into the
            // not-shown list.
            if (pointed.distinct().size > MAX_POINTED) {
                out.append('(').append(pointed.distinct().size - MAX_POINTED)
                    .append(" more mentioned, not shown: ")
                    .append(pointed.distinct().drop(MAX_POINTED).joinToString()).append(")").appendLine()
            }
        }
        return out.toString()
    }

    private fun appendFile(sb: StringBuilder, project: ProjectContext, path: String) {
        sb.append('\n')
        // A null result is reported with the size-or-unreadable note, and no file body is
        // appended.
        val text = project.readText(path, 131072L)
        if (text == null) {
            sb.append("--- ").append(path).append(" --- (larger than 128 KiB or unreadable: not shown)")
            sb.appendLine()
            return
        }
        sb.append("--- ").append(path).append(" ---").append('\n')
        sb.append(text).append('\n')
    }

    private fun describeFiles(paths: List<String>, folder: String): String {
        val title = if (folder.isEmpty()) "Files" else "Files in $folder/"
        if (paths.size <= MAX_FILES_LINES) {
            return paths.joinToString("", prefix = "$title (${paths.size}):\n") { "$it\n" }
        }
        // Unfold as many levels as fit in the line limit; deeper folders become one line each.
        val maxDepth = paths.maxOfOrNull { p -> p.count { it == '/' } } ?: 0
        var depth = 0
        // Depth 0 keeps only top-level files; for "e.txt", "a/d.txt" and "a/b/c.txt" it yields
        // "e.txt" and "a/ (2 files)".
        var folded = foldByDepth(paths, 0)
        for (d in 0 until maxDepth) {
            val next = foldByDepth(paths, d + 1)
            // Each folder at one depth splits into one or more lines at the next depth, so the
            // line count never drops and later depths cannot fit either.
            if (next.size > MAX_FILES_LINES) break
            depth = d + 1
            folded = next
        }
        return folded.joinToString(
            "",
            prefix = "$title (${paths.size}; folders deeper than ${depth + 1} level${if (depth == 0) "" else "s"} are folded into one line with their file count):\n",
        ) { "$it\n" }
    }

    private fun foldByDepth(paths: List<String>, depth: Int): List<String> {
        val shown = mutableListOf<String>()
        val folded = LinkedHashMap<String, Int>()
        for (p in paths) {
            val parts = p.split('/')
            // The slash count is parts.size - 1, and the map key is the first depth + 1 segments.
            // LinkedHashMap keeps the first-seen order, which follows the sorted input.
            if (parts.size - 1 <= depth) shown += p else folded.merge(parts.take(depth + 1).joinToString("/"), 1, Int::plus)
        }
        // Unfolded files come first, followed by one count line per folded folder.
        return shown + folded.map { (dir, n) -> "$dir/ ($n files)" }
    }
}
