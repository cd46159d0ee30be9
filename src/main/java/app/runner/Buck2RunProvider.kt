package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion

/**
 * Suggest `buck2 run` configurations for a Buck2 project.
 *
 * Each binary Buck2 target becomes a run-configuration candidate whose
 * launch is `buck2 run <label>`. Targets that share a label are suggested
 * only once.
 */
class Buck2RunProvider : RunProvider {

    override val id = "buck2"
    override val label = "Buck2"

    override val configFiles = setOf(".buckconfig")

    override fun suggestRuns(projectPath: String, context: ProjectContext): List<RunSuggestion> {
        if (!Buck2TargetLoader.isBuckProject(projectPath, context)) return emptyList()
        val root = ProjectContext.parentDir(projectPath)
        val loader = Buck2TargetLoader(root)
        // Filtering before distinctBy matters: distinctBy keeps the first target per label, so an
        // earlier non-binary target with the same label would otherwise hide the binary one.
        val runnables = loader.loadTargets(context)
            .filter { it.binary }
            .distinctBy { it.label }
        return runnables.map { target ->
            val command = "buck2 run ${target.label}".take(120)
            val request = RunConfigurationRequest(
                name = command,
                launch = RunLaunch(
                    executable = "buck2",
                    args = listOf("run", target.label),
                ),
                cwd = ProjectContext.workingDir(root),
                toolchain = id,
            )
            // Only the file name is shown; a target with no file gets a generic phrase.
            val location = target.file?.substringAfterLast('/') ?: "its build file"
            RunSuggestion(definition = request, reason = "${target.kind} declared in $location.")
        }
    }
}
