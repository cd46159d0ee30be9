/*
 * Offers waf runs for a directory that WafDetector accepts. suggestRuns chooses how to invoke waf
 * and returns configure-and-build first, then one run per wscript command that is not built in.
 * wafRequest gives every request the same invoker, toolchain id and working directory.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion

/** Suggests waf runs for a project with a wscript: configure-and-build plus each command it defines. */
class WafRunner : RunProvider {
    override val id = "waf"
    override val label = "Waf"

    override fun suggestRuns(dir: String, ctx: ProjectContext): List<RunSuggestion> {
        if (!WafDetector.detects(dir, ctx)) return emptyList()
        val normalizedDir = ProjectContext.parentDir(dir)
        // Prefer the project's own executable waf script, else run it with python3.
        val waf = if (ctx.isExecutable(ProjectContext.join(normalizedDir, "waf"))) {
            listOf("./waf")
        } else {
            listOf("python3", "waf")
        }
        val targets = WafDetector.targets(dir, ctx)

        fun run(label: String) = RunSuggestion(
            definition = wafRequest(waf, normalizedDir, args = listOf(label)),
            reason = "The $label command defined in wscript.",
        )
        // Built-in targets, configure and build are subtracted so the first suggestion is not
        // repeated.
        return listOf(
            RunSuggestion(
                definition = wafRequest(waf, normalizedDir, args = listOf("configure", "build")),
                reason = "Configures and builds the project with the waf it ships.",
            ),
        ) + (targets - WafDetector.builtinTargets() - "configure" - "build").map(::run)
    }

    /**
     * The invoker's first word is the executable and the rest prefix args: python3 waf with
     * configure build runs python3 with waf configure build. The name is capped at 120 characters.
     */
    private fun wafRequest(
        waf: List<String>,
        normalizedDir: String,
        args: List<String>,
    ) = RunConfigurationRequest(
        name = "waf ${args.joinToString(" ")}".take(120),
        launch = RunLaunch(executable = waf.first(), args = waf.drop(1) + args),
        toolchain = id,
        cwd = ProjectContext.workingDir(normalizedDir),
    )

    override val configFiles: Set<String> = setOf("wscript")
}
