/*
 * Offers a single run configuration that invokes ninja with no arguments in the directory of a
 * detected build.ninja, so it builds the default targets and never launches a program.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion

/**
 * [RunProvider] for an existing Ninja build root.
 *
 * Suggests building the default targets; no executable path is guessed.
 */
class NinjaRunner : RunProvider {
    override val id = "ninja"
    override val label = "Ninja"
    override val configFiles = setOf("build.ninja")

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        // Both checks must pass, an existing file and NinjaProject recognition, or no suggestion
        // is made.
        if (!context.isFile(path) || !NinjaProject.detect(path, context)) return emptyList()
        val request = RunConfigurationRequest(
            name = "ninja",
            launch = RunLaunch(executable = "ninja"),
            cwd = ProjectContext.workingDir(ProjectContext.parentDir(path)),
            toolchain = id,
        )
        return listOf(RunSuggestion(request, "Builds the default targets of build.ninja."))
    }
}
