/*
 * Builds run suggestions and `dart test` commands for plain Dart projects. Both public methods
 * first load the pubspec through the companion object, which yields null for unreadable,
 * unparsable or Flutter pubspecs; they then build a `DartToolchain` for paths, working directory
 * and the `wrapWithFvm` wrapping. `suggestRuns` lists files matching `bin/<name>.dart`, puts
 * pubspec executables first and the rest alphabetically, and keeps at most eight. It then appends
 * the toolchain's build runner and pub get suggestions.
 */
package app.runner

import com.altatix.projectmodel.dart.Pubspec
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/**
 * Suggests Dart programs found under bin/ and runs tests with `dart test`.
 */
internal class DartSuggestionProvider : RunProvider {
    override val id = "dart"
    override val label = "Dart"
    override val configFiles = setOf("pubspec.yaml")
    override val testedExtensions = setOf("dart")

    override fun suggestRuns(projectPath: String, projectContext: ProjectContext): List<RunSuggestion> {
        val pubspec = PubspecLoader.loadPubspec(projectPath, projectContext) ?: return emptyList()
        val toolchain = DartToolchain(projectPath, pubspec, projectContext, id)
        // Inverts the executables map from name to file into file to name, e.g. `greet: hello`
        // gives `bin/hello.dart` to `greet`; if two names share a file, the later entry wins.
        val executablePaths = pubspec.executables.entries.associate { (name, toBin) -> "bin/$toBin.dart" to name }
        // `matches` needs the whole string to fit, so `bin/tool/x.dart` is dropped. The sort key
        // `false` orders before `true`, putting executables first.
        return projectContext.listFiles(toolchain.projectDir)
            .filter { PubspecLoader.BIN_PROGRAM_RE.matches(it) }
            .sortedWith(
                compareBy<String> { it !in executablePaths } // pubspec executables first
                    .thenBy { it }, // then natural
            ).take(8)
            .map { relative ->
                val programName = executablePaths[relative] ?: relative.substringAfterLast('/').removeSuffix(".dart")
                RunSuggestion(
                    definition =
                        toolchain.createRunRequest(
                            displayName = programName,
                            args = toolchain.wrapWithFvm("dart", listOf("run", relative)),
                        ),
                    reason =
                        if (relative in executablePaths) {
                            "Its program $programName ($relative)"
                        } else {
                            "Dart program $relative"
                        },
                )
            } + toolchain.buildRunnerSuggestions() + toolchain.createPubGetSuggestion("dart")
    }

    override fun buildCommand(
        projectPath: String,
        projectContext: ProjectContext,
        testFiles: List<String>,
    ): TestCommand? {
        // Returns before any file is read when there is nothing to test.
        if (testFiles.isEmpty()) return null
        val pubspec = PubspecLoader.loadPubspec(projectPath, projectContext) ?: return null
        // No command is built unless the pubspec reports using `test`.
        if (!pubspec.uses("test")) return null
        val toolchain = DartToolchain(projectPath, pubspec, projectContext, id)
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(toolchain.projectDir),
            args = toolchain.wrapWithFvm("dart", listOf("test") + toolchain.toRelativePaths(testFiles)),
        )
    }

    private companion object PubspecLoader {
        /**
         * `[^/]+` allows no subdirectory below `bin/`.
         */
        private val BIN_PROGRAM_RE = Regex("""bin/[^/]+\.dart""")

        fun loadPubspec(
            projectPath: String,
            projectContext: ProjectContext,
        ): Pubspec? {
            val pubspecContent = projectContext.readText(projectPath) ?: return null
            val pubspec = Pubspec.parse(pubspecContent) ?: return null
            // Flutter projects are not handled here.
            if (pubspec.flutter != null) return null
            return pubspec
        }
    }
}
