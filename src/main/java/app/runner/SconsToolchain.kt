/*
 * Turns a matched SCons build file into a build and a clean run configuration, both made by
 * makeRequest and run in the file's directory. The candidate names come from DefaultTargets.all()
 * in its order, and that order decides which file yields suggestions when a directory holds
 * several.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion

/**
 * SCons: offered only for the first default build file present in its directory, with a build
 * of the default targets and a clean.
 */
class SconsToolchain : RunProvider {
  override val id: String = "scons"
  override val label: String = "SCons"

  /**
   * The same ordered set is used for matching and for choosing the winning file in suggestRuns.
   */
  override val configFiles: LinkedHashSet<String> = DefaultTargets.all()

  override fun suggestRuns(matchedPath: String, context: ProjectContext): List<RunSuggestion> {
    val dir = ProjectContext.parentDir(matchedPath)
    val candidates = DefaultTargets.all().map { ProjectContext.join(dir, it) }
    val files = context.files.toHashSet()
    val rootFile = candidates.firstOrNull { it in files }
    // If a directory has two default names, only the earlier one in DefaultTargets order gets
    // suggestions; a matched path that is no candidate gets none.
    if (rootFile != matchedPath) return emptyList()

    return listOf(
      RunSuggestion(
        definition = makeRequest(dir, "scons", emptyList()),
        reason = "Builds the default targets ${matchedPath.substringAfterLast('/')} declares.",
      ),
      RunSuggestion(
        definition = makeRequest(dir, "scons -c", listOf("-c")),
        reason = "Removes what the default targets built.",
      ),
    )
  }

  /**
   * name is only the display name; args are empty for a build and "-c" for a clean.
   */
  private fun makeRequest(dir: String, name: String, args: List<String>): RunConfigurationRequest =
    RunConfigurationRequest(
      name = name,
      launch = RunLaunch(executable = "scons", args = args),
      cwd = ProjectContext.workingDir(dir),
      toolchain = id,
    )
}
