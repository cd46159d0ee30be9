package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.julia.JuliaProject
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

/**
 * Run suggestions for Julia projects, from the project file.
 *
 * Scripts are run with `julia --project=.`; tests run `Pkg.test()`.
 */
class JuliaRunSuggestions : RunProvider {
    override val id = "julia"
    override val label = "Julia"
    private val projectFiles = JuliaFiles.projectFiles()

    // Script names at the project root that are offered as runs.
    private val scriptNames = listOf("main.jl", "run.jl", "app.jl")
    private val sourceExtensions = setOf("jl")

    override val configFiles: Set<String> get() = projectFiles

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        val source = context.readText(path) ?: return emptyList()
        val project = JuliaProject.parse(source) ?: return emptyList()
        val topDir = ProjectContext.parentDir(path)
        // A project file without a name falls back to its directory's name, and to the context
        // default when there is no directory segment.
        val name = project.name ?: topDir.substringAfterLast('/').ifEmpty { context.projectName() }

        fun run(title: String, args: List<String>, about: String) = RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$name: $title",
                launch = RunLaunch(executable = "julia", args = listOf("--project=.") + args),
                cwd = ProjectContext.workingDir(topDir),
                toolchain = id,
            ),
            reason = about,
        )

        // `Pkg.instantiate` is needed before anything else while no manifest exists, and
        // only offered once one does.
        val hasManifest = JuliaFiles.manifestFiles().any { context.exists(ProjectContext.join(topDir, it)) }
        // `Setup.NEEDED` marks instantiating as required before the other runs. With a manifest it
        // is only `OFFERED`.
        val instantiate = run(
            title = "instantiate",
            args = listOf("-e", "using Pkg; Pkg.instantiate()"),
            about = if (hasManifest) {
                "Installs what Manifest.toml resolved"
            } else {
                "Not installed yet (no Manifest.toml): run this before the rest"
            },
        ).copy(
            setup = if (hasManifest) Setup.OFFERED else Setup.NEEDED,
        )

        val runs = buildList {
            scriptNames.filter { context.exists(ProjectContext.join(topDir, it)) }.forEach { script ->
                add(run(script.substringAfterLast('/').removeSuffix(".jl"), listOf(script), "Its script $script"))
            }
            context.listFiles(topDir).filter {
                // Only files directly under `bin/` qualify: `bin/serve.jl` counts, while
                // `bin/tools/x.jl` has a second slash and does not. Sorting keeps the order
                // stable.
                it.startsWith("bin/") && it.endsWith(".jl") && it.count { c -> c == '/' } == 1
            }.sorted().forEach { script -> add(run(script.substringAfterLast('/').removeSuffix(".jl"), listOf(script), "Its script $script")) }
            // A REPL only when there is no script to launch.
            if (isEmpty()) add(run("repl", emptyList(), "A REPL with the project loaded"))
        }

        // Instantiating is a precondition, not a way to run the project, so it leads when it
        // is what has to happen and trails otherwise.
        return if (hasManifest) buildList { addAll(runs); add(instantiate) } else buildList { add(instantiate); addAll(runs) }
    }

    override val testedExtensions: Set<String> get() = sourceExtensions

    override fun buildCommand(path: String, context: ProjectContext, files: List<String>): TestCommand? {
        if (files.isEmpty()) return null
        val parent = ProjectContext.parentDir(path)
        // A `test` directory with a project file one level up runs from that project.
        // Compares the last segment, not a prefix.
        val dir = if (parent.substringAfterLast('/') == "test") {
            val parentDir = ProjectContext.parentDir(parent)
            // Without a project file above it, the `test` directory itself is the working
            // directory.
            if (JuliaFiles.projectFiles().any { context.exists(ProjectContext.join(parentDir, it)) }) parentDir else parent
        } else {
            parent
        }
        // A top-level directory gets no prefix, so file paths are left as they are.
        val dirPrefix = if (dir.isEmpty()) "" else "$dir/"
        val relative = files.map { it.removePrefix(dirPrefix) }
        // No command when `test/runtests.jl` itself is among the files.
        if ("test/runtests.jl" in relative) return null

        // The whole package test suite runs. The changed files only decide whether a command is
        // returned, not what it runs.
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(dir),
            args = listOf("julia", "--project=.", "-e", "using Pkg; Pkg.test()"),
        )
    }
}
