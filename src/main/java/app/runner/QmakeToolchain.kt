/*
 * Suggests one shell run for a qmake `.pro` file: it creates `build/`, runs qmake on the project
 * file from inside it, then runs make. Locating `.pro` files is left to `resolveArgs`.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.runner.toolchain.RunSuggestion

/** qmake: configures a `.pro` project in build/ and builds it with make. */
class QmakeToolchain : RunProvider {
    override val id = "qmake"
    override val label = "qmake"

    /**
     * Empty, because .pro files are located by resolveArgs rather than by a fixed file name.
     */
    override val configFiles = emptySet<String>()

    override fun resolveArgs(
        project: ProjectContext,
        options: RunOptions,
    ): List<String> = QmakeFiles.find(project)

    override fun suggestRuns(path: String, project: ProjectContext): List<RunSuggestion> {
        // Only `.pro` paths that still exist on disk get a suggestion.
        if (!path.endsWith(".pro")) return emptyList()
        if (!project.exists(path)) return emptyList()

        val dir = ProjectContext.parentDir(path)
        // E.g. `src/app.pro` gives `app.pro` here and the run name `qmake app`.
        val proName = path.substringAfterLast('/')
        val name = "qmake ${proName.removeSuffix(".pro")}"
        // The script runs from the `.pro` file's directory; after `cd build` the project file sits
        // one level up, hence `../`, quoted in case it contains spaces.
        val script =
            arrayOf(
                "mkdir -p build",
                "cd build",
                "qmake ${ShellCommands.quoteArg("../$proName")}",
                "make",
            )
        val request =
            RunConfigurationRequest(
                name = name.take(120),
                launch = ShellCommands.shellScript(*script),
                cwd = ProjectContext.workingDir(dir),
                toolchain = id,
            )
        val description = "Configures $proName with qmake in build/, then builds it with make."
        return listOf(RunSuggestion(request, description))
    }
}
