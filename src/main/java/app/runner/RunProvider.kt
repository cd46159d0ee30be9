/*
 * Defines a test-runner integration: its identity, the config files it reacts to, and hooks that
 * suggest runs and build commands for a path. With the default buildCommand returning null,
 * buildCommands yields an empty list unless one is overridden.
 */
package app.runner

import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

interface RunProvider {
    val id: String
    val label: String
    val configFiles: Set<String>
    val testedExtensions: Set<String> get() = emptySet()
    val watchedFiles: Set<String> get() = configFiles

    fun resolveArgs(project: ProjectContext, options: RunOptions): List<String> = options.filter(configFiles)

    fun suggestRuns(path: String, project: ProjectContext): List<RunSuggestion>

    fun buildCommands(path: String, project: ProjectContext, target: String): List<TestCommand> = listOfNotNull(buildCommand(path, project, listOf(target)))

    fun buildCommand(path: String, project: ProjectContext, args: List<String>): TestCommand? = null
}
