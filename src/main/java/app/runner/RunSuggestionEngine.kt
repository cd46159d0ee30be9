/*
 * Collects run suggestions from IntelliJ run configurations and then from every registered
 * RunProvider, validating each one and dropping duplicates through one shared seen-set keyed by
 * dedupKey. IntelliJ entries keep their found order at the front; toolchain entries follow, ranked
 * by the depth of their source path, and the whole list is capped at 200. For tests,
 * buildTestCommands finds the toolchains matching each changed file's nearest matching directory
 * and groups the files per toolchain and root into one command each. createDefault supplies the
 * provider order that both flows iterate.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.toolchain.IntelliJRunConfigurations
import com.altatix.runner.toolchain.TestCommand
import com.altatix.runner.toolchain.TuistToolchain
import com.altatix.runner.toolchain.XcodeGenToolchain
import com.altatix.runner.toolchain.XcodeToolchain

class RunSuggestionEngine(
  val toolchains: List<RunProvider>,
) {
  private val runConfigurations = IntelliJRunConfigurations()

  fun suggest(context: ProjectContext): List<RunSuggestionResponse> {
    val suggestions = mutableListOf<RunSuggestionResponse>()
    // Shared by both phases, so a toolchain suggestion with the same working directory and command
    // line as an IntelliJ one is dropped and the IntelliJ entry is kept.
    val seen = mutableSetOf<Pair<String, List<String>>>()

    // A failure reading IntelliJ configurations only removes the IntelliJ part; toolchain
    // suggestions are still produced.
    val intellij = try {
      runConfigurations.findRunSuggestions(context)
    } catch (e: Exception) {
      emptyList()
    }
    for ((source, suggestion) in intellij) {
      val request = try {
        // The toolchain field is forced before validation; a definition that fails validation is
        // skipped without affecting the rest.
        RunConfigValidator.validateRequest(suggestion.definition.copy(toolchain = "intellij"))
      } catch (e: Exception) {
        continue
      }
      if (seen.add(RunEngineFactory.dedupKey(request))) {
        suggestions += RunSuggestionResponse(
          toolchainId = "intellij",
          toolchainName = "IntelliJ",
          source = source,
          reason = suggestion.reason,
          definition = request,
        )
      }
    }
    // Marks the boundary so the final ranking sorts only toolchain entries and leaves IntelliJ
    // entries first in their order.
    val intellijCount = suggestions.size

    val options = RunOptions(context.files)
    for (toolchain in toolchains) {
      // At most the first 24 resolved paths per toolchain are examined.
      for (path in toolchain.resolveArgs(context, options).take(24)) {
        // Paths inside a Flutter platform subproject are left to FlutterToolchain alone; every
        // other toolchain skips them.
        if (toolchain !is FlutterToolchain && FlutterToolchain.isPlatformSubproject(path, context)) continue
        // A throwing toolchain loses only this path's suggestions.
        val toolchainSuggestions = try {
          toolchain.suggestRuns(path, context)
        } catch (e: Exception) {
          emptyList()
        }
        for (suggestion in toolchainSuggestions) {
          val (definition, reason, setup) = suggestion
          val request = try {
            RunConfigValidator.validateRequest(definition.copy(toolchain = toolchain.id))
          } catch (e: Exception) {
            continue
          }
          if (!seen.add(RunEngineFactory.dedupKey(request))) continue
          // kind is the setup name lowercased, or null without a setup; each action is validated
          // separately and an invalid one is dropped while the suggestion itself stays.
          suggestions += RunSuggestionResponse(
            toolchainId = toolchain.id,
            toolchainName = toolchain.label,
            source = path,
            reason = reason,
            definition = request,
            kind = setup?.name?.lowercase(),
            project = suggestion.group,
            actions = suggestion.actions.mapNotNull { (key, action) ->
              runCatching { key to RunConfigValidator.validateRequest(action.copy(toolchain = toolchain.id)) }.getOrNull()
            }.toMap(),
          )
        }
      }
    }

    // sortedWith is stable, so sources of equal depth keep discovery order; for example
    // "build.gradle" (depth 0) comes before "app/build.gradle" (depth 1).
    val ranked = suggestions.drop(intellijCount).sortedWith(SourceDepthComparator())
    // The cap is applied after IntelliJ entries are placed first, so they are the last to be cut.
    return (suggestions.take(intellijCount) + ranked).take(200)
  }

  /**
   * Keeps toolchains whose testedExtensions contain extension and for which FileMatcher finds a root;
   * only the first root is used.
   */
  fun matchToolchains(context: ProjectContext, dir: String, extension: String): List<Pair<RunProvider, String>> {
    return toolchains
      .filter { extension in it.testedExtensions }
      .mapNotNull { toolchain ->
        val root = FileMatcher.match(context, dir, toolchain.watchedFiles)
          .firstOrNull()
        root?.let { toolchain to it }
      }
  }

  fun buildTestCommands(context: ProjectContext, paths: List<String>): List<TestCommand> {
    // Insertion order keeps commands in the order their toolchain and root were first met; each
    // key collects every file routed to it.
    val plans = linkedMapOf<Pair<RunProvider, String>, MutableList<String>>()
    for (path in paths.distinct()) {
      val fileName = path.substringAfterLast('/')
      // A name without a dot gives an empty extension, for example "Makefile"; "Main.scala" gives
      // "scala".
      val sourceExtension = fileName.substringAfterLast('.', "")
      // The first entry of the file's directory that some toolchain matches decides the toolchains for this file.
      val matches = context.dirAndAncestors(ProjectContext.parentDir(path)).asSequence()
        .map { matchToolchains(context, it, sourceExtension) }
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()
      // A file joins one plan per matching toolchain when several match the same directory.
      for (match in matches) {
        plans.getOrPut(match) { mutableListOf() }.add(path)
      }
    }

    return plans.entries
      .mapNotNull { (match, files) ->
        try {
          // A toolchain that throws or returns null contributes no command; distinct then removes
          // identical commands from different plans.
          match.first.buildCommand(match.second, context, files)
        } catch (e: Exception) {
          null
        }
      }
      .distinct()
  }

  /**
   * Named so suggest can call RunEngineFactory.dedupKey; dedupKey strips a trailing slash from
   * cwd, so "app/" and "app" give the same key.
   */
  companion object RunEngineFactory {
    /**
     * The list order is the order suggestions are gathered in and the order matchToolchains
     * returns matches.
     */
    fun createDefault(): RunSuggestionEngine =
      RunSuggestionEngine(listOf(
        GradleRunSuggestions(),
        AndroidRunner(),
        MavenRunProvider(),
        NodeProjectRunner(),
        DenoSuggestionProvider(),
        FlutterToolchain(),
        DartSuggestionProvider(),
        PythonRunProvider(),
        CargoRunProvider(),
        GoRunProvider(),
        PhpToolchain(),
        RubyProjectSupport(),
        SbtToolchain(),
        MillRunner(),
        DotnetRunProvider(),
        LuaRunProvider(),
        RProjectSupport(),
        JuliaRunSuggestions(),
        SwiftRunner(),
        XcodeToolchain(),
        XcodeGenToolchain(),
        TuistToolchain(),
        DockerComposeRunProvider(),
        CMakeRunProvider(),
        MesonRunner(),
        NinjaRunner(),
        Buck2RunProvider(),
        XmakeRunProvider(),
        AutotoolsRunner(),
        QmakeToolchain(),
        SconsToolchain(),
        WafRunner(),
        MakeRunProvider(),
      )
      )

    /** Dedup by cwd + command line: two suggestions differing only by name run identically. */
    fun dedupKey(request: RunConfigurationRequest): Pair<String, List<String>> =
      request.cwd.removeSuffix("/").ifEmpty { "." } to RunConfigValidator.commandLine(request)
  }
}
