/*
 * Offers one run per program declared in an Autotools project. suggestRuns first checks that the
 * path belongs to such a project. It then detects programs from the file's directory and turns
 * each one into a request through runConfigFor.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.nativebuild.AutotoolsProgram
import com.altatix.runner.toolchain.RunSuggestion

class AutotoolsRunner : RunProvider {
    override val id = "autotools"
    override val label = "Autotools"
    override val configFiles = AutotoolsDetector.configFileNames()

    override fun suggestRuns(path: String, projectContext: ProjectContext): List<RunSuggestion> {
        if (!AutotoolsDetector.isAutotoolsProject(path, projectContext)) return emptyList()
        val projectDir = ProjectContext.parentDir(path)
        return AutotoolsDetector(projectDir)
            .detect(projectContext)
            .filter { it.kind != "check" }
            .map { program ->
                RunSuggestion(
                    runConfigFor(program, projectDir),
                    "Program declared in ${program.file.substringAfterLast('/')}. " +
                        "Configure and build the project before running it.",
                )
            }
    }

    companion object {
        /**
         * The name is the program's last path segment, capped at 120 characters; for example,
         * "src/tools/foo" becomes "foo". The executable is "./" plus program.path, resolved
         * against projectDir as cwd, so it exists only after the project has been built.
         */
        fun runConfigFor(
            program: AutotoolsProgram,
            projectDir: String,
        ): RunConfigurationRequest =
            RunConfigurationRequest(
                name = program.name.substringAfterLast('/').take(120),
                launch = RunLaunch(
                    executable = "./${program.path}",
                ),
                cwd = ProjectContext.workingDir(projectDir),
                toolchain = "autotools",
            )
    }
}
