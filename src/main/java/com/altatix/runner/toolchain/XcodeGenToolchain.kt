/*
 * Reads an xcodegen `project.yml` spec and turns its targets and schemes into run suggestions and
 * iOS Swift preview targets. `discover` parses the YAML and expands each spec target through its
 * `targetTemplates` into `XcodeTarget` entries via `buildTargets`. It then swaps every target that
 * a scheme runs for one copy per such scheme. `suggestRuns` and `previewTargets` each call
 * `discover` again and share no state beyond the companion's mapper and key list. Every result
 * carries `xcodegen generate --quiet` as a step to run before building, because the `.xcodeproj`
 * it names is generated from the spec.
 */
package com.altatix.runner.toolchain

import app.runner.DerivedDataPaths
import app.runner.ProjectContext
import app.runner.RunProvider
import app.runner.XcodeRunSuggestions
import com.altatix.runner.preview.SwiftPreviewTarget
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Xcode projects described by a `project.yml`, generated on demand with `xcodegen generate`.
 */
class XcodeGenToolchain : RunProvider {
    override val id = "xcodegen"
    override val label = "XcodeGen"
    override val configFiles = setOf("project.yml")

    /**
     * Returns an empty list when `discover` fails. Otherwise it expands each discovered entry with
     * `XcodeRunSuggestions.suggest`, passing the generated project's absolute path as `workspace`.
     */
    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        val discovered = discover(path, context) ?: return emptyList()
        // The cap of 8 counts entries after scheme merging, so a target that is run by three
        // schemes uses three of the eight slots.
        return discovered.targets.take(8).flatMap { target ->
            XcodeRunSuggestions.suggest(
                projectName = discovered.name,
                target = target,
                commandArgs = listOf("-project", "${discovered.name}.xcodeproj"),
                workspace = discovered.key,
                projectPath = discovered.dir,
                generationCommands = listOf("xcodegen generate --quiet"),
                targetLabel = label,
            )
        }
    }

    /** Swift preview targets: the spec's iOS targets that are not command-line tools. */
    fun previewTargets(path: String, context: ProjectContext): List<SwiftPreviewTarget> {
        val discovered = discover(path, context) ?: return emptyList()
        val xcodeproj = "${discovered.name}.xcodeproj"
        val workspace = XcodeToolchain.findWorkspace(discovered.dir, xcodeproj, context)
        // Prefer the workspace when one exists.
        val containerArgs = workspace?.let { listOf("-workspace", it) }
            ?: listOf("-project", xcodeproj)
        // The `$HOME` token in the derived-data path is replaced with the `user.home` property, or
        // with an empty string when that property is absent.
        val derivedData = DerivedDataPaths.derivedDataPath(discovered.name, discovered.key)
            .replace("\$HOME", System.getProperty("user.home") ?: "")
        val absoluteWorkDir = ProjectContext.workingDir(discovered.dir)
        // Tools are dropped even when an array `platform` gave them an iOS variant, and so are
        // targets whose platforms lack "ios".
        return discovered.targets
            .filter { !it.tool && "ios" in it.platforms }
            .map {
                SwiftPreviewTarget(
                    scheme = it.scheme, configuration = it.configuration, product = it.product,
                    container = containerArgs, cwd = absoluteWorkDir,
                    prelude = listOf("xcodegen generate --quiet"), derivedData = derivedData,
                    minimumIos = it.minimumIos,
                )
            }
    }

    /**
     * `dir` is the spec's parent directory. `key` is the absolute path of the `.xcodeproj` that
     * xcodegen would generate there. `targets` holds the entries after scheme merging.
     */
    private data class Discovered(
        val name: String,
        val dir: String,
        val key: String,
        val targets: List<XcodeTarget>,
    )

    /** A spec scheme and the target it runs. */
    private data class Scheme(
        val name: String,
        val runs: String,
        val config: String,
        val arguments: List<String>,
        val environment: Map<String, String>,
    )

    /**
     * Returns null when the file cannot be read, the YAML fails to parse, `name` is not a string,
     * or `targets` is not a mapping.
     */
    private fun discover(path: String, context: ProjectContext): Discovered? {
        val spec = context.readText(path)
            ?.let { runCatching { yamlMapper.readTree(it) }.getOrNull() }
            ?: return null
        val name = spec.path("name").takeIf { it.isString }?.asString() ?: return null
        val specTargets = spec.path("targets").takeIf { it.isObject } ?: return null
        val dir = ProjectContext.parentDir(path)
        val templates = spec.path("targetTemplates")
        val configsNode = spec.path("configs").takeIf { it.isObject }
        /**
         * Keeps only the `configs` keys whose value is "debug". For example, `{Dev: debug, Prod:
         * release}` gives ["Dev"]. When `configs` is absent the list is ["Debug"], but a `configs`
         * mapping with no debug entries yields an empty list.
         */
        val configNames =
            configsNode?.propertyNames()?.filter { textValue(configsNode.path(it)) == "debug" }
                ?: listOf("Debug")
        val defaultConfiguration = XcodeRunSuggestions.pickConfig(configNames)
        /**
         * Project-wide minimum from `options.deploymentTarget`, used for every target that does
         * not set its own.
         */
        val defaultMinimum = deploymentVersion(spec.path("options").path("deploymentTarget"))

        val targets = buildList {
            // Spec targets are visited in file order, so the output order follows the YAML.
            specTargets.propertyNames().forEach { targetName ->
                val fields = collectTemplateFields(specTargets.path(targetName), templates, 0)
                // Per-target deploymentTarget override, else the project-wide default.
                val targetMinimum = fields["deploymentTarget"]?.let { deploymentVersion(it) } ?: defaultMinimum
                buildTargets(targetName, fields, defaultConfiguration).forEach { raw ->
                    add(raw.copy(minimumIos = targetMinimum))
                }
            }
        }

        /**
         * Each scheme runs its `run.executable` string when one is given, which is not checked
         * against the targets. Otherwise it runs the first `build.targets` key that names a
         * discovered target. A scheme with neither is dropped.
         */
        val schemes = spec.path("schemes").takeIf { it.isObject }
            ?.let { schemesNode ->
                schemesNode.propertyNames().mapNotNull { schemeName ->
                    val node = schemesNode.path(schemeName)
                    // Only the mapping form of `build.targets` is read; any other form counts as
                    // no build targets.
                    val targetNames = node.path("build").path("targets")
                        .let { if (it.isObject) it.propertyNames().toList() else emptyList() }
                    val runs = node.path("run").path("executable").takeIf { it.isString }?.asString()
                        ?: targetNames.firstOrNull { target -> targets.any { it.name == target } }
                        ?: return@mapNotNull null
                    val run = node.path("run")
                    Scheme(
                        name = schemeName,
                        runs = runs,
                        config = run.path("config").takeIf { it.isString }?.asString() ?: defaultConfiguration,
                        arguments = stringList(run.path("commandLineArguments")),
                        environment = environmentMap(run.path("environmentVariables")),
                    )
                }
            }
            ?: emptyList()

        /**
         * A target that no scheme runs is kept as built. A target run by N schemes becomes N
         * copies that take each scheme's name, config, arguments and environment, and all copies
         * keep the target's name. Platform variants such as `App_iOS` match only schemes that run
         * that suffixed name.
         */
        val merged = targets.flatMap { target ->
            val taken = schemes.filter { it.runs == target.name }
            if (taken.isEmpty()) {
                listOf(target)
            } else {
                taken.map {
                    target.copy(
                        scheme = it.name,
                        configuration = it.config,
                        arguments = it.arguments,
                        environment = it.environment,
                    )
                }
            }
        }
        val specKey = context.root.resolve(ProjectContext.join(dir, "$name.xcodeproj")).toString()
        return Discovered(name, dir, specKey, merged)
    }

    /** Targets xcodegen will generate for one spec target; everything else is skipped. */
    private fun buildTargets(
        specTarget: String,
        fields: Map<String, JsonNode>,
        configuration: String,
    ): List<XcodeTarget> {
        // Only `application` and `tool` types produce targets. Any other type, or a missing one,
        // yields nothing.
        val tool = when (fields["type"]?.let { textValue(it) }) {
            "application" -> false
            "tool" -> true
            else -> return emptyList()
        }
        // `platform` (array) fans out into per-platform variants; otherwise use supportedDestinations set.
        val platformNode = fields["platform"]
        // An array `platform` fans out per entry, and `supportedDestinations` is ignored here. For
        // example, `[iOS, macOS]` on App gives App_iOS (ios) and App_macOS (macos). Entries that
        // are not iOS or macOS are skipped.
        if (platformNode != null && platformNode.isArray) {
            return platformNode.mapNotNull { entry ->
                val raw = textValue(entry) ?: return@mapNotNull null
                val platform = platformName(raw) ?: return@mapNotNull null
                val name = "${specTarget}_$raw"
                XcodeTarget(
                    name = name, scheme = name, configuration = configuration, tool = tool,
                    product = appBundleName(fields, tool, name), platforms = setOf(platform),
                )
            }
        }
        // Without an array `platform`, a `supportedDestinations` array takes precedence over a
        // scalar `platform`.
        val supported = fields["supportedDestinations"]
        val platforms =
            if (supported != null && supported.isArray) {
                supported.mapNotNull { textValue(it)?.let(::platformName) }.toSet()
            } else {
                setOfNotNull(platformNode?.let(::textValue)?.let(::platformName))
            }
        // A target with no recognised platform is skipped.
        if (platforms.isEmpty()) return emptyList()
        // A tool is always recorded as macOS here, whatever platforms its spec lists.
        return listOf(
            XcodeTarget(
                name = specTarget, scheme = specTarget, configuration = configuration, tool = tool,
                product = appBundleName(fields, tool, specTarget),
                platforms = if (tool) setOf("macos") else platforms,
            ),
        )
    }

    /** The built product's bundle name. */
    private fun appBundleName(
        fields: Map<String, JsonNode>,
        tool: Boolean,
        specTarget: String,
    ): String {
        // For example, `productName: "${target_name}Pro"` on target App gives "AppPro.app", and a
        // tool gets no extension. Without a string `productName` the target name is used.
        val product = fields["productName"]?.takeIf { it.isString }?.asString()
            ?.replace("\${target_name}", specTarget)   // xcodegen's own templating
            ?.replace("\$(TARGET_NAME)", specTarget)
            ?: specTarget
        return product + (if (tool) "" else ".app")
    }

    /** A spec target's value with template values filled underneath — target keys win. */
    private fun collectTemplateFields(
        node: JsonNode,
        templates: JsonNode,
        depth: Int,
    ): Map<String, JsonNode> = buildMap {
        // Templates are merged in the order they are listed, so a later template overwrites an
        // earlier one, and the target's own keys are written last. The depth limit of 8 ends
        // cyclic or deeply nested template chains; references beyond it are ignored.
        if (depth < 8) {
            node.path("templates").takeIf { it.isArray }?.forEach { ref ->
                textValue(ref)?.let { templates.path(it) }
                    ?.takeIf { it.isObject }
                    ?.let { putAll(collectTemplateFields(it, templates, depth + 1)) }
            }
        }
        // Only `nodeKeys` are copied. Null or missing values are skipped, so an explicit null in a
        // target leaves the template's value in place.
        nodeKeys.forEach { key -> node.path(key).takeIf { !it.isMissingNode && !it.isNull }?.let { put(key, it) } }
    }

    /**
     * Accepts a scalar version or a per-platform mapping, of which only the `iOS` entry is read.
     * Anything else gives null.
     */
    private fun deploymentVersion(value: JsonNode): String? =
        when {
            value.isString || value.isNumber -> value.asString()
            value.isObject -> value.path("iOS").takeIf { it.isString || it.isNumber }?.asString()
            else -> null
        }

    /**
     * Scalars come back as text, while arrays, objects, null and missing nodes give null.
     */
    private fun textValue(node: JsonNode): String? =
        when {
            node.isString || node.isNumber || node.isBoolean -> node.asString()
            else -> null
        }

    /**
     * Missing or non-boolean nodes fall back to the default.
     */
    private fun booleanOr(node: JsonNode, default: Boolean): Boolean = if (node.isBoolean) node.asBoolean() else default

    /**
     * Matching is exact and case-sensitive. Any other platform, such as tvOS, gives null and is
     * dropped by the callers.
     */
    private fun platformName(raw: String): String? =
        when (raw) {
            "iOS" -> "ios"
            "macOS" -> "macos"
            else -> null
        }

    /** A run node's string list: plain array or enable-flagged map (keys in file order). */
    private fun stringList(node: JsonNode): List<String> =
        when {
            // Non-string entries in the array form are dropped.
            node.isArray -> node.mapNotNull { if (it.isString) it.asString() else null }
            // In the mapping form the keys are the arguments and the values are enable flags, with
            // a non-boolean value counting as enabled. For example, `{"-v": true, "-x": false}`
            // gives ["-v"].
            node.isObject -> node.propertyNames()
                .filter { booleanOr(node.path(it), true) }
            else -> emptyList()
        }

    /** A run node's environment: plain map or enable-flagged variable entries. */
    private fun environmentMap(node: JsonNode): Map<String, String> =
        when {
            // Mapping form: a value that is not a scalar becomes an empty string.
            node.isObject -> node.propertyNames().associateWith { textValue(node.path(it)) ?: "" }
            // Array form: an entry needs a string `variable`, a missing `isEnabled` counts as
            // enabled, and a non-scalar or missing `value` becomes an empty string. A repeated
            // variable keeps its last entry.
            node.isArray -> node
                .filter { booleanOr(it.path("isEnabled"), true) && it.path("variable").isString }
                .associate { it.path("variable").asString() to (textValue(it.path("value")) ?: "") }
            else -> emptyMap()
        }

    /**
     * `parseProjectName` accepts a spec only if `targets` is a mapping and `name` is a non-blank
     * string, which is stricter than `discover`, since `discover` also accepts a blank name. Parse
     * failures give null.
     */
    companion object {
        // Target keys copied from a spec target and from the templates it references.
        private val nodeKeys = listOf("type", "platform", "supportedDestinations", "productName", "deploymentTarget")

        /**
         * One shared mapper serves both `discover` and `parseProjectName`.
         */
        private val yamlMapper: YAMLMapper = YAMLMapper.builder().build()

        /** `name` of a `project.yml` when it declares an xcodegen project. */
        fun parseProjectName(text: String): String? = runCatching { yamlMapper.readTree(text) }
            .getOrNull()
            ?.takeIf { it.path("targets").isObject }   // the scanning criterion: spec declares targets
            ?.path("name")?.takeIf { it.isString && it.asString().isNotBlank() }?.asString()
    }
}
