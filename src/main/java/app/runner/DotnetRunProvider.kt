/*
 * Turns an MSBuild project file into .NET CLI run suggestions and builds a filtered `dotnet test`
 * command for chosen test files. suggestRuns parses the project, offers a restore step for any
 * parsed project, and for runnable ones adds one launch per launchSettings.json profile (or a
 * plain run), plus a watch step for web projects. buildCommand re-reads and re-parses the project
 * on its own, so the two methods share no state.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.dotnet.MsBuildProject
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

class DotnetRunProvider : RunProvider {

    override val id = "dotnet"
    override val label = ".NET"

    override val configFiles = ProjectFileTypes.projectFileNames()

    /** Source file extensions of .NET projects. */
    private val sourceExtensions = setOf("cs", "fs", "vb")
    override val testedExtensions get() = sourceExtensions

    override fun suggestRuns(file: String, projectFiles: ProjectContext): List<RunSuggestion> {
        val xml = projectFiles.readText(file) ?: return emptyList()
        val project = MsBuildProject.parse(xml) ?: return emptyList()
        val directory = ProjectContext.parentDir(file)
        val name = file.substringAfterLast('/')
        val shortName = name.substringBeforeLast('.')

        fun suggestion(intent: String, args: List<String>, description: String, appUrl: String? = null) =
            RunSuggestion(
                definition = RunConfigurationRequest(
                    name = "$shortName: $intent",
                    launch = RunLaunch(executable = "dotnet", args = args),
                    cwd = ProjectContext.workingDir(directory),
                    appUrl = appUrl,
                    toolchain = id,
                ),
                description,
            )

        // Built before the runnable check so that even a project that can't run still gets it, and
        // it is placed last in the returned list.
        val restore = suggestion("restore", listOf("restore", name), "Restores its NuGet packages")
            .copy(setup = Setup.OFFERED)

        // A project that isn't runnable only gets the restore suggestion.
        if (!project.runnable) return listOf(restore)

        val profiles = projectFiles.readText(ProjectContext.join(directory, "Properties/launchSettings.json"))
            ?.let { LaunchSettingsParser.parse(it) }
            ?: emptyList()

        val launches = profiles.map { profile ->
            // Prefer the plain http:// address when a profile lists several.
            val url = profile.url?.split(';')?.firstOrNull { it.startsWith("http://") }
                ?: profile.url?.substringBefore(';')
            suggestion(
                intent = profile.name,
                args = listOf("run", "--project", name, "--launch-profile", profile.name),
                description = "Its launch profile ${profile.name}" +
                    (url?.let { " ($it)" } ?: ""),
                appUrl = url,
            )
        }.ifEmpty {
            // With no launchSettings.json or no profiles in it, this fallback keeps launches from
            // ever being empty.
            listOf(suggestion("run", listOf("run", "--project", name), "Builds, then runs it"))
        }

        // launches.first() cannot throw because of the fallback above; the watch step reuses the
        // first launch's URL, which is null for the plain run.
        val hotReload = if (project.web) {
            listOf(suggestion(
                "watch",
                listOf("watch", "--project", name),
                "Runs it and reloads on every save (dotnet watch)",
                appUrl = launches.first().definition.appUrl,
            ))
        } else emptyList()

        // Launches first, restore last.
        return launches + hotReload + restore
    }

    /**
     * Null means there are no files, the project is unreadable, or it is not a test project.
     */
    override fun buildCommand(projectFile: String, projectFiles: ProjectContext, testFiles: List<String>): TestCommand? {
        // An empty list returns null before the project file is read.
        if (testFiles.isEmpty()) return null
        val xml = projectFiles.readText(projectFile) ?: return null
        val project = MsBuildProject.parse(xml) ?: return null
        if (!project.test) return null

        // File stems stand in for the test class names.
        val classes = testFiles.map { it.substringAfterLast('/').substringBeforeLast('.') }.distinct()
        // Stems are de-duplicated first, so ["a/FooTests.cs", "b/FooTests.fs", "BarTests.cs"]
        // gives "FullyQualifiedName~FooTests|FullyQualifiedName~BarTests", where ~ is a contains
        // match and | joins alternatives.
        val filter = classes.joinToString("|") { "FullyQualifiedName~$it" }

        // The project is passed by file name only, so it resolves against the project's own
        // directory set as cwd.
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(ProjectContext.parentDir(projectFile)),
            args = listOf("dotnet", "test", projectFile.substringAfterLast('/'), "--filter", filter),
        )
    }
}
