/*
 * Suggests Meson run configurations, one per target of each build directory that MesonProject
 * reports. suggestRuns returns nothing unless detection passes, then walks the build directories
 * and, inside each, their targets, handing every pair to the companion's createRequest. Pairs
 * whose target has no executable are dropped, so the list can be shorter than targets times
 * builds.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.nativebuild.MesonBuild
import com.altatix.projectmodel.nativebuild.MesonTarget
import com.altatix.runner.toolchain.RunSuggestion

/** [RunProvider] for Meson projects: one run per target executable of each configured build
 * directory. */
class MesonRunner : RunProvider {
    override val id = "meson"
    override val label = "Meson"
    override val configFiles = setOf("meson.build")

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        if (!MesonProject.detect(path, context)) return emptyList()
        val root = ProjectContext.parentDir(path)
        val project = MesonProject(root)
        val suggestions = mutableListOf<RunSuggestion>()
        for (build in project.buildDirectories(context)) {
            for (target in project.targets(context, build)) {
                // A null request means the target has no executable, and continue skips it without
                // stopping the loop over the remaining targets.
                val request = createRequest(target, build, root, context) ?: continue
                suggestions += RunSuggestion(
                    request,
                    "Executable ${target.name} of the Meson build directory ${build.name}. Compile it before running it.",
                )
            }
        }
        return suggestions
    }

    companion object RequestFactory {
        fun createRequest(
            target: MesonTarget, build: MesonBuild, projectDir: String, context: ProjectContext,
        ): RunConfigurationRequest? {
            val executable = target.executable ?: return null
            // Executable path relative to the project directory, '/'-separated.
            val relative = context.root.resolve(projectDir).relativize(executable)
                .joinToString("/")
            // The name joins the target and build names and is cut to 120 characters; the './'
            // prefix marks the relative path as a path rather than a bare command name.
            return RunConfigurationRequest(
                name = "${target.name} · ${build.name}".take(120),
                launch = RunLaunch(executable = "./$relative"),
                cwd = ProjectContext.workingDir(projectDir),
                toolchain = "meson",
            )
        }
    }
}
