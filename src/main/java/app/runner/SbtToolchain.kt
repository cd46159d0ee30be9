/*
 * Reads build.sbt through SbtBuild to offer a run configuration for each project that has files
 * under src/main/scala, and to build a testOnly command for changed Scala files. Both paths
 * qualify the sbt task with the project id only when the build declares more than one project.
 * buildCommand picks the project from the first changed file and turns every file into a wildcard
 * class pattern.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.scala.SbtBuild
import com.altatix.projectmodel.scala.SbtProject
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

class SbtToolchain : RunProvider {
  override val id: String = TOOL_ID
  override val label: String = TOOL_LABEL

  private val buildFileNames: Set<String> = setOf("build.sbt")
  private val sourceExtensionNames: Set<String> = setOf("scala")

  override val configFiles: Set<String> get() = buildFileNames
  /**
   * matchToolchains selects this toolchain only for files with the "scala" extension.
   */
  override val testedExtensions: Set<String> get() = sourceExtensionNames

  override fun suggestRuns(matchedPath: String, context: ProjectContext): List<RunSuggestion> {
    // An unreadable or unparsable build file yields no suggestions.
    val text = context.readText(matchedPath) ?: return emptyList()
    val build = SbtBuild.parse(text) ?: return emptyList()
    val dir = ProjectContext.parentDir(matchedPath)
    // Counted before filtering, so a two-project build where only one has main sources still uses
    // qualified tasks.
    val single = build.projects.size == 1
    return build.projects
      .filter { context.listFiles(ProjectContext.join(dir, ProjectContext.join(it.dir, "src/main/scala"))).isNotEmpty() }
      .map { project ->
        // One build scopes tasks by project; a lone project needs no qualifier.
        val runName = if (single) {
          // For "tools/cli/build.sbt" the name is "cli: run"; a build file at the root falls back
          // to the project name.
          val name = dir.substringAfterLast('/').ifEmpty { context.projectName() }
          "$name: run"
        } else {
          "${project.id}: run"
        }
        // For a project id "core" in a multi-project build the task is "core/run".
        val task = if (single) "run" else "${project.id}/run"
        RunSuggestion(
          definition = RunConfigurationRequest(
            name = runName,
            launch = RunLaunch(executable = "sbt", args = listOf(task)),
            cwd = ProjectContext.workingDir(dir),
          ),
          reason = "Compiles, then runs its main class",
        )
      }
  }

  override fun buildCommand(
    matchedPath: String,
    context: ProjectContext,
    changedFiles: List<String>,
  ): TestCommand? {
    if (changedFiles.isEmpty()) return null
    val dir = ProjectContext.parentDir(matchedPath)
    // Always reads build.sbt next to matchedPath.
    val text = context.readText(ProjectContext.join(dir, "build.sbt")) ?: return null
    val build = SbtBuild.parse(text) ?: return null
    // With dir "svc", "svc/core/src/test/scala/FooSpec.scala" becomes
    // "core/src/test/scala/FooSpec.scala"; files outside dir keep their full path.
    val classes = changedFiles.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
    // Only the first file selects the project; all other files run in the same project's task.
    val project = findProjectFor(build, classes.first()) ?: return null
    val cls = classes.joinToString(separator = " ") { it.toScalaClass() }
    val task = if (build.projects.size == 1) "testOnly" else "${project.id}/testOnly"
    // args holds "sbt" and one string with task and patterns, such as "core/testOnly *FooSpec
    // *BarSpec".
    return TestCommand(
      toolchain = id,
      cwd = ProjectContext.workingDir(dir),
      args = listOf("sbt", "$task $cls"),
    )
  }

  /** The project with the deepest directory containing [path]; a project without a directory contains every path. */
  private fun findProjectFor(build: SbtBuild, path: String): SbtProject? =
    build.projects
      .filter { it.dir.isEmpty() || path.startsWith("${it.dir}/") }
      .maxByOrNull { it.dir.length }

  /**
   * "core/src/test/scala/FooSpec.scala" becomes "*FooSpec", a pattern matching any package.
   */
  private fun String.toScalaClass(): String = "*${substringAfterLast('/').substringBeforeLast('.')}"

  companion object {
    private const val TOOL_ID = "sbt"
    private const val TOOL_LABEL = "sbt"
  }
}
