/*
 * Reads a deno.json or deno.jsonc and turns its `tasks` object into `deno task <name>` run
 * configurations that run in the config's directory. Parsing uses a lenient mapper that accepts
 * comments and trailing commas. Missing files, malformed JSON or a non-object `tasks` yield no
 * suggestions. `buildCommand` runs `deno test --allow-all` on the given files, rewritten relative
 * to that same directory.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/**
 * Suggests Deno tasks read from the `tasks` of deno.json / deno.jsonc.
 */
internal class DenoSuggestionProvider : RunProvider {
    override val id = "deno"
    override val label = "Deno"
    override val configFiles = setOf("deno.json", "deno.jsonc")
    override val testedExtensions = setOf("ts", "tsx", "js", "jsx", "mts", "mjs")

    override fun suggestRuns(
        projectPath: String,
        projectContext: ProjectContext,
    ): List<RunSuggestion> {
        val content =
            projectContext.readText(projectPath)
                ?: return emptyList()
        // `runCatching` turns a parse failure into an empty result instead of an exception.
        val root =
            runCatching { DenoHelpers.jsonMapper.readTree(content) }.getOrNull()
                ?: return emptyList()
        val tasks = root.path("tasks")
        // `path` returns a missing node rather than null, so an absent `tasks` ends here too.
        if (!tasks.isObject) return emptyList()

        val taskNames = tasks.propertyNames().toList()
        val workingDir = ProjectContext.parentDir(projectPath)
        // An empty parent directory, as for a config at the root, falls back to the project name.
        val baseName = workingDir.substringAfterLast('/').ifEmpty { projectContext.projectName() }

        // Preferred names keep the `PREFERRED_TASKS` order and the others keep file order, e.g.
        // tasks `build, start, dev` become `dev, start, build`.
        val preferredNames = DenoHelpers.PREFERRED_TASKS.filter { it in taskNames }
        val otherNames = taskNames.filter { it !in DenoHelpers.PREFERRED_TASKS }
        val ordered = (preferredNames + otherNames).take(14)

        return ordered.map { name ->
            val description = root.path("tasks").path(name).path("description").takeIf { it.isString }?.asString()
            // Truncates the label to 120 characters, which may cut off the task name.
            val displayName = "$baseName: $name".take(120)
            RunSuggestion(
                definition =
                    RunConfigurationRequest(
                        name = displayName,
                        launch =
                            RunLaunch(
                                executable = "deno",
                                args = listOf("task", name),
                            ),
                        cwd = ProjectContext.workingDir(workingDir),
                    ),
                reason = description ?: """deno.json task "$name"""",
            )
        }
    }

    override fun buildCommand(
        projectPath: String,
        projectContext: ProjectContext,
        testFiles: List<String>,
    ): TestCommand? {
        if (testFiles.isEmpty()) return null
        val workingDir = ProjectContext.parentDir(projectPath)
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(workingDir),
            args =
                listOf("deno", "test", "--allow-all") + testFiles.map { file ->
                    if (workingDir.isEmpty()) file else file.removePrefix("$workingDir/")
                },
        )
    }

    private object DenoHelpers {
        /**
         * Comments and trailing commas are enabled so that deno.jsonc files parse.
         */
        val jsonMapper =
            JsonMapper
                .builder()
                .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
                .build()

        val PREFERRED_TASKS = listOf("dev", "start", "serve", "preview")
    }
}
