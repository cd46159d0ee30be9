/*
 * Reads a Cargo manifest and turns it into suggested launch configurations and test commands for a
 * Rust project. suggestRuns parses Cargo.toml with the shared TOML mapper and first asks
 * suggestWebApps for at most one framework tool launch. Only when a `package` table exists does it
 * add an environment-creation entry and `cargo run` entries for src/main.rs, binaries and
 * examples. buildCommand turns test file paths into a `cargo test` command run from the manifest
 * directory. Every label is cut to 120 characters.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import java.net.URI

class CargoRunProvider : RunProvider {
  override val id = "cargo"
  override val label = "Cargo"

  private val manifestFiles = setOf("Cargo.toml")
  private val sourceExtensions = setOf("rs")

  override val configFiles: Set<String>
    get() = manifestFiles

  override val testedExtensions: Set<String>
    get() = sourceExtensions

  override fun suggestRuns(manifestPath: String, context: ProjectContext): List<RunSuggestion> {
    val content = context.readText(manifestPath) ?: return emptyList()
    // An unparseable manifest becomes an empty object, so path lookups yield missing nodes while
    // file-based web-app detection still runs.
    val manifest: JsonNode = parseToml(content) ?: tomlMapper.createObjectNode()
    val projectDir = ProjectContext.parentDir(manifestPath)
    val webApps = suggestWebApps(manifest, projectDir, context)

    // Without a `package` table, for example a virtual workspace, only the web-app suggestions are
    // returned.
    if (!manifest.path("package").isObject) return webApps

    val files = context.listFiles(projectDir)
    // The name comes from the directory's last segment, so "crates/api" gives "api". Only a
    // manifest at the project root, with an empty projectDir, falls back to package.name and then
    // the project name.
    val packageName = projectDir.substringAfterLast('/')
      .ifEmpty { readPackageName(manifest) ?: context.projectName() }

    // `[[bin]]` is an array of tables; entries without a string name are dropped.
    val declaredBins = manifest.path("bin").values()
      .mapNotNull { asStringOrNull(it.path("name")) }
    val sourceBins = files.mapNotNull { targetNameFromPath(it, "src/bin/") }
    // Declared binaries keep their order ahead of src/bin files; duplicates are removed before the
    // cap of 8.
    val bins = (declaredBins + sourceBins).distinct().take(8)

    val env = buildMap {
      put("CARGO_TERM_COLOR", "always")
      put("RUST_BACKTRACE", "1")
      // RUST_LOG is set only when env_logger or pretty_env_logger appears in any dependency table
      // checked by hasDependency.
      if (logCrates.any { manifest.hasDependency(it) }) put("RUST_LOG", "info")
    }

    fun suggest(command: List<String>, label: String, description: String) =
      createRunSuggestion(projectDir, env, label, command, description)

    return buildList {
      EnvSuggestions.suggestCreateEnv(packageName, projectDir, context)?.let { add(it) }
      addAll(webApps)
      // An empty command yields a plain `cargo run`.
      if (files.contains("src/main.rs")) add(
        suggest(emptyList(), "$packageName: run", "Cargo package with src/main.rs"),
      )
      bins.forEach { bin ->
        add(suggest(listOf("--bin", bin), "$packageName: $bin", "Cargo binary \"$bin\""))
      }
      // Examples are sorted before the cap of 8, unlike binaries, which keep manifest order.
      files.mapNotNull { targetNameFromPath(it, "examples/") }
        .distinct()
        .sorted()
        .take(8)
        .forEach { example ->
          add(
            suggest(
              listOf("--example", example),
              "$packageName: example $example",
              "Cargo example \"$example\"",
            ),
          )
        }
    }
  }

  private fun suggestWebApps(
    manifest: JsonNode,
    projectDir: String,
    context: ProjectContext,
  ): List<RunSuggestion> {
    val packageName = projectDir.substringAfterLast('/')
      .ifEmpty { readPackageName(manifest) ?: context.projectName() }
    fun exists(path: String) = context.exists(ProjectContext.join(projectDir, path))
    val indexHtml = context.readText(ProjectContext.join(projectDir, "index.html")) ?: ""

    // `metadata.leptos` may be a single table or an array of tables.
    val leptos = listOf(manifest.path("package"), manifest.path("workspace"))
      .map { it.path("metadata").path("leptos") }
      .flatMap { if (it.isArray) it.values() else listOf(it) }
      .filter { it.isObject }
    // The checks run in a fixed order and the first match returns: Leptos, Dioxus, Trunk, then
    // Tauri.
    if (leptos.isNotEmpty()) {
      // Package tables come before workspace tables, so a package `site-addr` wins over a
      // workspace one.
      val site = leptos.asSequence()
        .mapNotNull { asStringOrNull(it.path("site-addr")) }
        .firstOrNull()
      return listOf(
        createToolSuggestion(
          packageName,
          projectDir,
          "leptos watch",
          listOf("cargo", "leptos", "watch"),
          site?.toHttpSiteUrl(),
          "Leptos site (cargo-leptos)",
        ),
      )
    }

    if (exists("Dioxus.toml") || manifest.hasDependency("dioxus")) return listOf(
      createToolSuggestion(
        packageName,
        projectDir,
        "dx serve",
        listOf("dx", "serve"),
        null,
        "Dioxus app (dioxus-cli)",
      ),
    )

    if (exists("Trunk.toml") || indexHtml.contains("data-trunk")) {
      val port = context.readText(ProjectContext.join(projectDir, "Trunk.toml"))
        ?.let(::parseToml)
        ?.path("serve")
        ?.path("port")
        ?.takeIf { it.isIntegralNumber }
        ?.asInt()
      return listOf(
        createToolSuggestion(
          packageName,
          projectDir,
          "trunk serve",
          listOf("trunk", "serve"),
          "http://127.0.0.1:${port ?: 8080}",
          "Trunk web app",
        ),
      )
    }

    // Tauri is suggested only when the parent directory has no package.json.
    if (exists("tauri.conf.json") && !context.exists(
        ProjectContext.join(
          ProjectContext.parentDir(projectDir),
          "package.json",
        ),
      )
    ) return listOf(
      createToolSuggestion(
        packageName,
        projectDir,
        "tauri dev",
        listOf("cargo", "tauri", "dev"),
        null,
        "Tauri app (tauri-cli)",
      ),
    )

    return emptyList()
  }

  override fun buildCommand(
    manifestPath: String,
    context: ProjectContext,
    args: List<String>,
  ): TestCommand? {
    if (args.isEmpty()) return null

    val workspaceRoot = ProjectContext.parentDir(manifestPath)
    // Paths are made relative to the manifest directory, so "crates/api/tests/login.rs" with root
    // "crates/api" becomes "tests/login.rs", which gives target "login".
    val relativePaths =
      args.map { path -> if (workspaceRoot.isEmpty()) path else path.removePrefix("$workspaceRoot/") }
    val testTargets = relativePaths.mapNotNull { targetNameFromPath(it, "tests/") }

    return TestCommand(
      toolchain = id,
      cwd = ProjectContext.workingDir(workspaceRoot),
      args = buildList {
        add("cargo")
        add("test")
        // `--test` flags are added only when every path maps to an integration test; any other
        // file, such as src/lib.rs, leaves a plain `cargo test` that runs all tests.
        if (testTargets.size == relativePaths.size) {
          testTargets.distinct().forEach { testTarget ->
            add("--test")
            add(testTarget)
          }
        }
      },
    )
  }

  /**
   * "run" is prepended, so a command of ["--bin", "x"] launches `cargo run --bin x`.
   */
  private fun createRunSuggestion(
    projectDir: String,
    env: Map<String, String>,
    label: String,
    command: List<String>,
    description: String,
  ): RunSuggestion = RunSuggestion(
    RunConfigurationRequest(
      label.take(120),
      RunLaunch(executable = "cargo", args = listOf("run") + command),
      ProjectContext.workingDir(projectDir),
      env,
    ),
    description,
  )

  /**
   * The first command element is the executable, so command must not be empty. Tool launches get
   * fixed color and backtrace variables, never RUST_LOG.
   */
  private fun createToolSuggestion(
    packageName: String,
    projectDir: String,
    label: String,
    command: List<String>,
    url: String?,
    description: String,
  ): RunSuggestion = RunSuggestion(
    RunConfigurationRequest(
      "$packageName: $label".take(120),
      RunLaunch(executable = command.first(), args = command.drop(1)),
      ProjectContext.workingDir(projectDir),
      mapOf("CARGO_TERM_COLOR" to "always", "RUST_BACKTRACE" to "1"),
      url,
    ),
    description,
  )

  /**
   * Accepts "name.rs" or "name/main.rs" directly under prefix, so "src/bin/tool/main.rs" gives
   * "tool", while "src/bin/a/b.rs" gives null because the name keeps a slash.
   */
  private fun targetNameFromPath(path: String, prefix: String): String? {
    if (!path.startsWith(prefix)) return null
    val relative = path.removePrefix(prefix)
    val name = when {
      relative.endsWith("/main.rs") -> relative.removeSuffix("/main.rs")
      relative.endsWith(".rs") -> relative.removeSuffix(".rs")
      else -> return null
    }
    return name.takeIf { it.isNotEmpty() && '/' !in it }
  }

  /**
   * Parse failures return null instead of throwing.
   */
  private fun parseToml(content: String): JsonNode? = runCatching { tomlMapper.readTree(content) }.getOrNull()

  private fun readPackageName(manifest: JsonNode): String? = asStringOrNull(
    manifest.path("package").path("name"),
  )

  private fun asStringOrNull(node: JsonNode): String? = node.takeIf { it.isString }?.asString()

  // Leptos's `site-addr` is a bare host:port; only plain http URLs with a host
  // and no user info are accepted.
  private fun String.toHttpSiteUrl(): String? {
    val url = "http://$this"
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    return url.takeIf { uri.scheme == "http" && uri.host != null && uri.userInfo == null }
  }

  /**
   * Checks the top-level, workspace and every `target.<cfg>` dependency table; only the key's
   * presence matters, not its version.
   */
  private fun JsonNode.hasDependency(name: String): Boolean {
    val tables = buildList {
      add(path("dependencies"))
      add(path("workspace").path("dependencies"))
      path("target").values().forEach { add(it.path("dependencies")) }
    }
    return tables.any { it.has(name) }
  }

  private companion object {
    /**
     * One mapper is shared by all instances.
     */
    val tomlMapper: TomlMapper = TomlMapper.builder().build()
    val logCrates = listOf("env_logger", "pretty_env_logger")
  }
}
