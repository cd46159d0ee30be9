package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.scala.MillBuild
import com.altatix.projectmodel.scala.MillModule
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/**
 * [RunProvider] for Mill projects.
 *
 * Suggests one entry per runnable (non-test) module, running it through Mill
 * (`<module>.run`), and builds `testOnly` commands for test modules. The repo's own
 * `./mill` wrapper is preferred when present.
 */
class MillRunner : RunProvider {
    override val id = "mill"
    override val label = "Mill"
    val buildFiles = BUILD_FILES
    override val testedExtensions = setOf("scala")
    override val configFiles = BUILD_FILES

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        val source = context.readText(path) ?: return emptyList()
        val build = MillBuild.parse(source) ?: return emptyList()
        val projectDir = ProjectContext.parentDir(path)

        // Prefer the repo's own ./mill wrapper over a system-wide install.
        val millCmd = if (context.exists(ProjectContext.join(projectDir, "mill"))) "./mill" else "mill"

        // Test modules are left out here because they are run through buildCommand with testOnly.
        return build.modules
            .filter { !it.test }
            .map { module ->
                RunSuggestion(
                    definition = RunConfigurationRequest(
                        name = "${module.path}: run",
                        launch = RunLaunch(executable = millCmd, args = listOf("${module.path}.run")),
                        cwd = ProjectContext.workingDir(projectDir),
                    ),
                    reason = "Compiles, then runs its main class",
                )
            }
    }

    /**
     * Runs the given test files through `<module>.testOnly` of the test module owning the
     * first file, with one class-name wildcard selector per file.
     */
    override fun buildCommand(path: String, context: ProjectContext, files: List<String>): TestCommand? {
        // An empty file list returns null here, which also keeps first() below from throwing.
        if (files.isEmpty()) return null
        val projectDir = ProjectContext.parentDir(path)
        val source = context.readText(path) ?: return null
        val build = MillBuild.parse(source) ?: return null
        // Test files relative to the project directory.
        val relativeFiles = files.map { file ->
            if (projectDir.isEmpty()) file else file.removePrefix("$projectDir/")
        }
        // Only the first file picks the module. Files from other test modules still get selectors
        // under this one.
        val module = findTestModule(build, relativeFiles.first()) ?: return null
        val millCmd = if (context.exists(ProjectContext.join(projectDir, "mill"))) "./mill" else "mill"
        // Each file becomes a class-name wildcard, e.g. "foo/test/src/BarTest.scala" gives
        // "*BarTest".
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(projectDir),
            args = listOf(millCmd, "${module.path}.testOnly") +
                relativeFiles.map { "*" + it.substringAfterLast('/').substringBeforeLast('.') },
        )
    }

    /** The test module whose root directory the file is nested under — among several matches
     * the deepest one wins (e.g. `x.y` owns `x/y/...`, not `x`). */
    private fun findTestModule(build: MillBuild, file: String): MillModule? =
        build.modules
            .filter { it.test && file.startsWith("${it.path.replace('.', '/')}/") }
            .maxByOrNull { it.path.length }

    companion object MillSupport {
        /** The Mill build file names. */
        private val BUILD_FILES = setOf("build.mill", "build.sc")

        /** The Mill build file names. */
        fun buildFileNames() = BUILD_FILES

        /** Absolute path of the repo-local `mill` wrapper in [path], or null if there is none. */
        fun findBuildRoot(path: String, context: ProjectContext): String? {
            val wrapper = ProjectContext.join(path, "mill")
            return (if (context.exists(wrapper)) wrapper else null)
                ?.let { context.root.resolve(it).toString() }
        }
    }
}
