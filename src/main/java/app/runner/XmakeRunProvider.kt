package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.nativebuild.XmakeTarget
import com.altatix.runner.toolchain.RunSuggestion

/**
 * Suggests an `xmake run` configuration for each runnable target of an xmake project.
 */
class XmakeRunProvider : RunProvider {
    /**
     * Matches the providerId set on each request.
     */
    override val id = "xmake"
    override val label = "Xmake"
    override val configFiles = setOf("xmake.lua")

    override fun suggestRuns(projectPath: String, context: ProjectContext): List<RunSuggestion> {
        // An xmake.lua under another one is part of that project, so nothing is suggested for it.
        if (!XmakeProjectTargets.isTopLevel(projectPath, context)) return listOf()
        // Runs use the project root as working directory rather than projectPath itself.
        val projectRoot = ProjectContext.parentDir(projectPath)
        // Targets that are not runnable get a null request and are dropped.
        return XmakeProjectTargets.listTargets(projectPath, context).mapNotNull { target ->
            val request = XmakeRequestFactory.buildRequest(
                target,
                projectRoot,
            ) ?: return@mapNotNull null
            RunSuggestion(
                definition = request,
                reason = "Program target ${target.name} declared in ${target.file.substringAfterLast('/')}. xmake builds it first.",
            )
        }
    }

    companion object XmakeRequestFactory {
        /** xmake builds the target before `xmake run` launches it; no extra build step here. */
        fun buildRequest(target: XmakeTarget, projectRoot: String): RunConfigurationRequest? =
            if (target.runnable) RunConfigurationRequest(
                // Names are capped at 120 characters.
                name = "xmake run ${target.name}".take(120),
                launch = RunLaunch(executable = "xmake", args = listOf("run", target.name)),
                cwd = ProjectContext.workingDir(projectRoot),
                toolchain = "xmake",
            )
            else null
    }
}
