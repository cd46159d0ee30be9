/*
 * Turns a Swift package into `swift run` suggestions and `swift test` commands. suggestRuns parses
 * the manifest text from the context and offers one run per executable product, plus one per
 * executable target that no product covers. All of these runs share runEnv and the package
 * directory. buildCommand narrows `swift test` with `--filter` only when the files map cleanly to
 * test names.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.swift.SwiftPackageManifest
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/** Suggests `swift run` for a Swift package's executables and `swift test` for its test files. */
class SwiftRunner : RunProvider {
    override val id = "swift"
    override val label = "Swift"

    override fun buildCommand(
        dir: String,
        ctx: ProjectContext,
        files: List<String>,
    ): TestCommand? {
        // An empty file list gives null rather than an unfiltered `swift test`.
        if (files.isEmpty()) return null
        val norm = ProjectContext.parentDir(dir)
        // Paths become relative to the package so they can be matched against `Tests/`; with an
        // empty norm they stay as given.
        val rel = files.map { if (norm.isEmpty()) it else it.removePrefix(norm + "/") }
        // The filter is kept only if every file is under Tests/ with a distinct base name:
        // Tests/A/FooTests.swift and Tests/B/BarTests.swift give --filter FooTests|BarTests, but
        // adding Sources/App.swift (2 names, 3 files) drops it and runs the whole suite.
        val args = rel.filter { it.startsWith("Tests/") }
            .map { it.substringAfterLast('/').removeSuffix(".swift") }
            .distinct()
            .takeIf { it.size == rel.size }
            ?.let { listOf("--filter", it.joinToString("|")) }
            ?: emptyList()
        return TestCommand(id, ProjectContext.workingDir(norm), listOf("swift", "test") + args)
    }

    override val configFiles: Set<String> = setOf("Package.swift")
    override val testedExtensions: Set<String> = setOf("swift")

    override fun suggestRuns(dir: String, ctx: ProjectContext): List<RunSuggestion> {
        val manifestText = ctx.readText(dir) ?: return emptyList()
        val normalizedDir = ProjectContext.parentDir(dir)
        val manifest = SwiftPackageManifest.parse(manifestText)
        // With no last path segment, the manifest name, then the project name, labels the runs.
        val dirName = normalizedDir.substringAfterLast('/').ifEmpty {
            manifest.name ?: ctx.projectName()
        }
        val executables = manifest.products
            .filter { it.kind == "executable" }
            .flatMap { product -> product.targets }
            .toSet()
        // Executable targets that no executable product already covers are suggested too.
        val executableTargets = manifest.targets
            .filter { it.kind == "executableTarget" && it.name !in executables }
        // Products come first, so distinctBy keeps the product when a target shares its name; at
        // most 8 runs are returned.
        return (
            manifest.products.filter { it.kind == "executable" }
                .map { it.name to "Swift package executable product" } +
                executableTargets.map { it.name to "Swift package executable target" }
            ).distinctBy { it.first }.take(8).map { (name, description) ->
            RunSuggestion(
                RunConfigurationRequest(
                    name = "$dirName: $name",
                    launch = RunLaunch(executable = "swift", args = listOf("run", name)),
                    cwd = ProjectContext.workingDir(normalizedDir),
                    env = runEnv,
                ),
                description,
            )
        }
    }

    private companion object {
        // Environment given to every `swift run` suggestion.
        private val runEnv = mapOf(
            "NSUnbufferedIO" to "YES",
            "OS_ACTIVITY_DT_MODE" to "YES",
        )
    }
}
