/*
 * Suggests ways to run a Go project from a file path and builds `go test` commands for given
 * files. `suggestRuns` works from the file's directory. It first offers an optional env-creation
 * suggestion, then an air suggestion when an air config exists there, then a `wails dev`
 * suggestion when `wails.json` exists. Last come `go run` suggestions for directories holding a
 * main package. `buildCommand` turns file paths into package targets relative to that same
 * directory, and `createSuggestion` splits an argument list into executable and arguments.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

class GoRunProvider : RunProvider {
    override val id: String = "go"
    override val label: String = "Go"

    override val configFiles: Set<String> = setOf("go.mod")

    override val testedExtensions: Set<String> = setOf("go")

    override fun suggestRuns(path: String, projectFiles: ProjectContext): List<RunSuggestion> {
        val dir = ProjectContext.parentDir(path)
        // The run name is the directory's last segment, falling back to the project name when the
        // directory is empty.
        val name = dir.substringAfterLast('/').ifEmpty { projectFiles.projectName() }

        val goFiles = projectFiles.listFiles(dir).filter { file ->
            (GO_FILE.matches(file) || CMD_MAIN.matches(file)) && !file.endsWith("_test.go")
        }
        // Group package/main discovery by directory so nested apps get their own run suggestion.
        val groups = goFiles.groupBy { file -> ProjectContext.parentDir(file) }
            .toSortedMap(FallbackComparator(DepthComparator()))

        // The first config found wins. Only `.air.toml` is launched without `-c`, while `air.toml`
        // gives `air -c air.toml`.
        val air = AIR_CONFIGS.firstOrNull { entry ->
            projectFiles.exists(ProjectContext.join(dir, entry))
        }?.let { config ->
            val args = if (config == ".air.toml") listOf("air") else listOf("air", "-c", config)
            createSuggestion(
                name = name,
                dir = dir,
                title = "air",
                args = args,
                description = "Air: rebuilds and restarts on change",
            )
        }

        val wails = if (projectFiles.exists(ProjectContext.join(dir, "wails.json"))) {
            createSuggestion(
                name = name,
                dir = dir,
                title = "wails dev",
                args = listOf("wails", "dev"),
                description = "Wails desktop app",
            )
        } else {
            null
        }

        val envSuggestion = EnvSuggestions.suggestCreateEnv(name, dir, projectFiles)
        val suggestions = buildList {
            addAll(listOfNotNull(envSuggestion))
            addAll(listOfNotNull(air, wails))
            // At most eight directories are checked, in the sorted map's order.
            groups.entries.take(8).forEach { (runnerDir, files) ->
                val hasMain = files.sortedWith(MainLastComparator()).take(3).any { file ->
                    val content = projectFiles.readText(ProjectContext.join(dir, file)) ?: return@any false
                    SourceParser.parse(content).packageName == "main"
                }
                if (!hasMain) return@forEach
                // For example, `runnerDir` "cmd/api" with name "svc" gives "svc: api", and an
                // empty `runnerDir` gives "svc: run".
                val title = if (runnerDir.isEmpty()) "$name: run" else "$name: ${runnerDir.substringAfterLast('/')}"
                add(
                    RunSuggestion(
                        definition = RunConfigurationRequest(
                            name = title,
                            launch = RunLaunch(
                                executable = "go",
                                args = listOf("run", if (runnerDir.isEmpty()) "." else "./$runnerDir"),
                            ),
                            cwd = ProjectContext.workingDir(dir),
                        ),
                        reason = "Go main package",
                    ),
                )
            }
        }
        return suggestions
    }

    override fun buildCommand(path: String, projectFiles: ProjectContext, args: List<String>): TestCommand? {
        // No files means no command at all.
        if (args.isEmpty()) return null
        val dir = ProjectContext.parentDir(path)
        // Each path is made relative to `dir` and reduced to its directory. Duplicates are
        // dropped, so two files of one package give a single target, written as `./sub` or `.` for
        // `dir` itself.
        val targets = args
            .map { ProjectContext.parentDir(if (dir.isEmpty()) it else it.removePrefix("$dir/")) }
            .distinct()
            .map { if (it.isEmpty()) "." else "./$it" }
        return TestCommand(id, ProjectContext.workingDir(dir), listOf("go", "test") + targets)
    }

    private fun createSuggestion(
        name: String,
        dir: String,
        title: String,
        args: List<String>,
        description: String,
    ): RunSuggestion = RunSuggestion(
        definition = RunConfigurationRequest(
            name = "$name: $title",
            launch = RunLaunch(executable = args.first(), args = args.drop(1)),
            cwd = ProjectContext.workingDir(dir),
        ),
        reason = description,
    )

    private companion object {
        val AIR_CONFIGS = listOf(".air.toml", "air.toml")
        val GO_FILE = Regex("[^/]+\\.go")
        val CMD_MAIN = Regex("cmd/[^/]+/[^/]+\\.go")
    }
}
