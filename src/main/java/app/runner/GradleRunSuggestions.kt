package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/**
 * Run suggestions for Gradle projects, from the build file's plugins and registered tasks.
 *
 * Plugins are resolved to ids through the version catalog `gradle/libs.versions.toml`.
 */
class GradleRunSuggestions : RunProvider {
    override val id = "gradle"
    override val label = "Gradle"
    private val buildFiles = setOf("build.gradle", "build.gradle.kts")
    private val sourceExtensions = setOf("kt", "java", "groovy", "scala")

    // A well-known plugin id, with the task it contributes and the plugin's label.
    private val plugins = listOf(
        "org.springframework.boot" to ("bootRun" to "Spring Boot plugin"),
        "io.quarkus" to ("quarkusDev" to "Quarkus plugin"),
        "io.ktor.plugin" to ("run" to "Ktor plugin"),
        "io.micronaut.application" to ("run" to "Micronaut application plugin"),
        "org.jetbrains.compose" to ("run" to "Compose plugin"),
        "application" to ("run" to "application plugin"),
    )

    private fun detectPlugin(script: GradleScript, catalog: Map<String, String>): Pair<String, String>? {
        // The spring-boot case also counts a spring-boot dependency; the application case
        // also counts an `application` block.
        val ids = script.plugins.mapNotNull { it.resolved(catalog) }.toSet()
        // List order is the priority, since the first matching entry wins. A build with both
        // Spring Boot and `application` gets `bootRun`.
        return plugins.find { (plugin, _) ->
            plugin in ids ||
                (plugin == "org.springframework.boot" &&
                    script.dependencies.any { it.coordinate?.startsWith("org.springframework.boot:") == true }) ||
                (plugin == "application" && script.application != null)
        }?.second
    }

    private fun truncateDescription(description: String): String {
        val trimmed = description.trim()
        // The cap is 140 characters including the ellipsis: a 200-character description keeps its
        // first 139 characters and gains "…".
        return if (trimmed.length > 140) trimmed.take(139) + "…" else trimmed
    }

    override val configFiles: Set<String> get() = buildFiles

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        val source = context.readText(path) ?: return emptyList()
        val (project, isRoot) = GradleProject.findProject(path, context)
        val name = project.resolveProjectName(context)
        val script = BuildFileParser.parse(path, source)
        val catalog =
            VersionCatalogParser.parse(context.readText(ProjectContext.join(project.topDirectory, "gradle/libs.versions.toml")))
        val buildFileName = path.substringAfterLast('/')
        // Insertion order is the offered order. With putIfAbsent, the first writer of a task name
        // keeps its note.
        val candidates = linkedMapOf<String, String>()
        detectPlugin(script, catalog)?.let { (task, reason) -> candidates[task] = reason }
        // A well-known plugin is the most reliable signal, so it keeps its place first; any
        // task the build registers itself may fill in after it, and never displace it.
        for (task in script.tasks) {
            val note = task.description?.let(::truncateDescription)
                ?: "Gradle task registered in $buildFileName"
            candidates.putIfAbsent(task.name, note)
        }
        // The root of a build also gets Gradle's lifecycle tasks.
        if (isRoot && project.pathSegments.isEmpty()) {
            candidates.putIfAbsent("build", "Gradle lifecycle task: assembles and tests every project")
            candidates.putIfAbsent("test", "Gradle lifecycle task: runs every project's tests")
        }
        val chmod = if (project.pathSegments.isEmpty()) {
            EnvSuggestions.suggestChmod(name, project.topDirectory, "gradlew", context)
        } else {
            null
        }
        val env = EnvSuggestions.suggestCreateEnv(name, ProjectContext.parentDir(path), context)
        val setup = listOfNotNull(chmod, env)
        // At most 16 tasks, each run with `--no-daemon`.
        val gradleRunSuggestions = candidates.entries.take(16).map { (task, why) ->
            RunSuggestion(
                RunConfigurationRequest(
                    name = "$name: $task",
                    launch = RunLaunch(
                        executable = project.gradleCommand,
                        args = listOf(project.formatTaskPath(task), "--no-daemon")
                    ),
                    cwd = ProjectContext.workingDir(project.topDirectory)
                ),
                reason = why,
            )
        }
        // Setup steps come before the runs and are not counted in the 16-task cap.
        return setup + gradleRunSuggestions
    }

    override val testedExtensions: Set<String> get() = sourceExtensions

    override fun buildCommand(path: String, context: ProjectContext, files: List<String>): TestCommand? {
        // No changed files means nothing to test, so no command is returned.
        if (files.isEmpty()) return null
        val dir = ProjectContext.parentDir(path)
        val (project, _) = GradleProject.findProject(path, context)

        // Group changed files by their `src/<sourceSet>/...` directory, then run each
        // test-family source set with `--tests <Class>` filters. Pull the simple class names
        // out of the file paths (last segment, drop the extension). A source set not ending
        // in `Test` or `Tests` belongs under plain `test`.
        val bySourceSet = files.groupBy { file ->
            val relative = file.removePrefix("$dir/")
            val segments = relative.split('/')
            val srcIndex = segments.indexOf("src")
            // Only paths starting directly with `src/` count.
            // `src/integrationTest/kotlin/FooIT.kt` maps to `integrationTest`, while
            // `src/main/...` falls to `test`.
            val sourceSet = segments.getOrNull(srcIndex + 1)?.takeIf { segments.firstOrNull() == "src" }
            sourceSet?.takeIf { it.endsWith("Test") || it.endsWith("Tests") } ?: "test"
        }

        val testArgs = bySourceSet.flatMap { (sourceSet, taskFiles) ->
            val filters = taskFiles
                .map { it.substringAfterLast('/').substringBeforeLast('.') }
                .distinct()
                .flatMap { listOf("--tests", it) }
            // All source sets go into one invocation, with each task path followed by its own
            // filters.
            listOf(project.formatTaskPath(sourceSet)) + filters
        }

        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(project.topDirectory),
            args = listOf(project.gradleCommand) + testArgs
        )
    }
}
