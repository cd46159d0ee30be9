package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.dart.FlutterPins
import com.altatix.projectmodel.dart.Pubspec
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup

/**
 * Shared pieces for a Dart or Flutter package: the project root and name, the `pub get`
 * suggestion, and the `build_runner` generation suggestions.
 */
internal class DartToolchain(
    private val pubspecPath: String,
    private val pubspec: Pubspec,
    private val project: ProjectContext,
    private val toolId: String,
) {
    /**
     * The directory the manifest lives in, relative to the project root — where every suggestion
     * runs.
     */
    val projectDir: String = ProjectContext.parentDir(pubspecPath)

    /** The project's name, used as the prefix of every run name. */
    private val projectName: String =
        pubspec.name ?: projectDir.substringAfterLast('/').ifEmpty { project.projectName() }

    /** True when the project's Flutter pin says to use FVM. */
    private val usesFvm: Boolean by lazy { isFvmPinned() }

    /** Wraps a flutter/dart command so it runs through FVM when the project pins its SDK version. */
    fun wrapWithFvm(
        command: String,
        args: List<String>,
    ): List<String> {
        // For example, wrapWithFvm("flutter", ["pub", "get"]) gives ["fvm", "flutter", "pub",
        // "get"] when pinned, and ["flutter", "pub", "get"] otherwise.
        val prefix = if (usesFvm) listOf("fvm", command) else listOf(command)
        return prefix + args
    }

    /** `<command> pub get`, e.g. `dart pub get` or `flutter pub get`. */
    fun createPubGetSuggestion(command: String): RunSuggestion {
        // A workspace member is checked across the directories the project context lists for it.
        val dirs = if (pubspec.inWorkspace) project.workspaceDirs(projectDir) else listOf(projectDir)
        // A package_config.json under .dart_tool in any of the directories counts as packages
        // already fetched.
        val setupDone =
            dirs.any { project.exists(ProjectContext.join(it, ".dart_tool/package_config.json")) }
        return RunSuggestion(
            createRunRequest("pub get", wrapWithFvm(command, listOf("pub", "get"))),
            if (setupDone) "Fetches the packages pubspec.yaml lists" else "Its packages are not fetched yet: nothing runs until they are",
            if (setupDone) Setup.OFFERED else Setup.NEEDED,
        )
    }

    /** Makes paths relative to the project directory. */
    fun toRelativePaths(paths: List<String>): List<String> = paths
        .map { path -> if (projectDir.isEmpty()) path else path.removePrefix("$projectDir/") }

    /** `build_runner` runs, when the package uses it: a one-off build and a watch. */
    fun buildRunnerSuggestions(): List<RunSuggestion> {
        // Packages that do not use build_runner get neither entry.
        if (!pubspec.uses("build_runner")) return emptyList()
        return listOf(
            RunSuggestion(
                createRunRequest(
                    "generate code",
                    wrapWithFvm(
                        "dart",
                        listOf("run", "build_runner", "build", "--delete-conflicting-outputs"),
                    ),
                ),
                "build_runner writes its generated files (*.g.dart)",
                Setup.OFFERED,
            ),
            RunSuggestion(
                createRunRequest(
                    "generate code on save",
                    wrapWithFvm(
                        "dart",
                        listOf("run", "build_runner", "watch", "--delete-conflicting-outputs"),
                    ),
                ),
                "build_runner regenerates code as files change",
            ),
        )
    }

    /**
     * args[0] becomes the executable and the rest its arguments. An empty list throws. Every name
     * carries the project-name prefix.
     */
    fun createRunRequest(
        displayName: String,
        args: List<String>,
    ): RunConfigurationRequest = RunConfigurationRequest(
        name = "$projectName: $displayName",
        launch = RunLaunch(executable = args.first(), args = args.drop(1)),
        cwd = ProjectContext.workingDir(projectDir),
        toolchain = toolId,
    )

    /**
     * Reached through the lazy usesFvm, so the pins are looked up at most once, on the first
     * wrapped command.
     */
    private fun isFvmPinned(): Boolean {
        val pins =
            FlutterPins.find(projectDir, project)
        // A missing pins file or an unset fvm flag both count as not pinned.
        return pins?.fvm == true
    }
}
