package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

/**
 * Knows how to suggest runs and build test commands for an R project: an renv restore, a Shiny or
 * plumber app or else a main script, all under `Rscript`.
 *
 * `buildCommand` runs `testthat::test_file` for the user's files, with `load_package` set to
 * `"source"` when the path is a `DESCRIPTION` and `"none"` otherwise.
 */
class RProjectSupport : RunProvider {
    override val id = "r"

    override val label = "R"

    override val configFiles = setOf("DESCRIPTION", "renv.lock")

    override val testedExtensions = setOf("R", "r")

    val markerFiles = setOf("DESCRIPTION", "renv.lock")

    /** The commands that start an R project at [path] (see class doc). */
    override fun suggestRuns(path: String, project: ProjectContext): List<RunSuggestion> {
        project.readText(path) ?: return emptyList() // the file is gone
        val base = ProjectContext.parentDir(path)
        // A renv.lock next to a DESCRIPTION suggests nothing of its own.
        if (path.endsWith("renv.lock") && project.exists(ProjectContext.join(base, "DESCRIPTION"))) return emptyList()
        // The last path segment names the runs: "tools/report" gives "report: shiny". An empty
        // base, the project root, uses the project's name instead.
        val projectName = base.substringAfterLast('/').ifEmpty { project.projectName() }
        fun has(name: String) = project.exists(ProjectContext.join(base, name))
        fun suggest(name: String, command: List<String>, description: String, url: String? = null) =
            RunSuggestion(
                RunConfigurationRequest(
                    "$projectName: $name",
                    RunLaunch(executable = "Rscript", args = command),
                    ProjectContext.workingDir(base),
                    appUrl = url,
                    toolchain = id,
                ),
                description,
            )

        val setup =
            if (has("renv.lock")) {
                // A renv/library directory is taken as proof that a restore has already run.
                // Without it the restore is marked as needed.
                val restored = project.isDirectory(ProjectContext.join(base, "renv/library"))
                suggest(
                    "restore",
                    listOf("-e", "renv::restore(prompt = FALSE)"),
                    if (restored) "Installs what renv.lock pins" else "Not installed yet (no renv/library): run this before the rest",
                ).copy(setup = if (restored) Setup.OFFERED else Setup.NEEDED)
            } else {
                null
            }
        // Shiny and plumber apps; without either, the first main script found.
        val appRuns = buildList {
            // Shiny accepts either a single app.R or a ui.R and server.R pair. A ui.R on its own
            // is not an app.
            if (has("app.R") || (has("ui.R") && has("server.R"))) {
                add(
                    suggest(
                        "shiny",
                        listOf("-e", "shiny::runApp('.', port = 3838, launch.browser = FALSE)"),
                        "A Shiny app",
                        "http://127.0.0.1:3838",
                    ),
                )
            }
            if (has("plumber.R")) {
                add(
                    suggest(
                        "plumber",
                        listOf("-e", "plumber::pr_run(plumber::pr('plumber.R'), port = 8000)"),
                        "A plumber API (plumber.R)",
                        "http://127.0.0.1:8000",
                    ),
                )
            }
        }.ifEmpty {
            // This is reached only when neither app shape matched. The first script present, in
            // mainScripts order, becomes Rscript's first argument, and main.R is named "main".
            mainScripts.firstOrNull(::has)?.let { script ->
                listOf(suggest(script.removeSuffix(".R"), listOf(script), "Its script $script"))
            } ?: emptyList()
        }
        // The restore goes first when it is needed, else last.
        return if (setup?.setup == Setup.NEEDED) listOfNotNull(setup) + appRuns else appRuns + listOfNotNull(setup)
    }

    override fun buildCommand(path: String, project: ProjectContext, files: List<String>): TestCommand? {
        // With no files, commandArgs(TRUE) would be empty and nothing would be tested, so no
        // command is built.
        if (files.isEmpty()) return null
        val base = ProjectContext.parentDir(path)
        // Relative to the project directory, where the command runs.
        val rel = files.map { if (base.isEmpty()) it else it.removePrefix("$base/") }
        // commandArgs(TRUE) are the files appended after the script.
        val loadPolicy = if (path.endsWith("DESCRIPTION")) "load_package = \"source\"" else "load_package = \"none\""
        // invisible keeps Rscript from printing the list that lapply returns. Each file gets the
        // same load_package policy.
        val script = "invisible(lapply(commandArgs(TRUE), testthat::test_file, $loadPolicy))"
        return TestCommand(id, ProjectContext.workingDir(base), listOf("Rscript", "-e", script) + rel)
    }

    private companion object {
        /** Scripts that start a project without an app shape, in order of preference. */
        private val mainScripts = listOf("main.R", "run.R", "app.R")
    }
}
