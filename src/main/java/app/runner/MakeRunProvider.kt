package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion

/**
 * Make's answer to "which commands can I actually run here": a run for each target the
 * Makefile declares. This provider builds no test commands.
 */
internal class MakeRunProvider : RunProvider {

    override val id = "make"
    override val label = "Make"

    override val configFiles: LinkedHashSet<String> = MakeTargets.MAKEFILE_NAMES

    override fun suggestRuns(path: String, ctx: ProjectContext): List<RunSuggestion> {
        // A path that is not a Makefile offers nothing.
        if (!MakeTargets.isMakefile(path, ctx)) return emptyList()
        val dir = ProjectContext.parentDir(path)
        val program = MakeTargets.makeCommand(path)
        // Each remaining target becomes one run, with the target as its only argument. The
        // 120-character cut applies to the label alone, so the argument keeps the full name.
        return MakeTargets.targets(path, ctx)
            // Variables like [FOO:=a] and options like [--trace] are not names to click on.
            .filter { !('=' in it.name || it.name.startsWith('-')) }
            .map { target ->
                RunSuggestion(
                    definition = RunConfigurationRequest(
                        name = "$program ${target.name}".take(120),
                        launch = RunLaunch(
                            executable = program,
                            args = listOf(target.name),
                        ),
                        cwd = ProjectContext.workingDir(dir),
                        toolchain = id,
                    ),
                    reason = target.note ?: "Target declared in ${path.substringAfterLast('/')}.",
                )
            }
    }
}
