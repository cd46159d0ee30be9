/*
 * Turns a Tuist `Project.swift` into Xcode run suggestions and iOS preview targets. Both public
 * methods go through `discover`, which parses the manifest, picks the workspace name, and builds
 * the shell prelude that regenerates the workspace. It also keeps only app and command-line-tool
 * targets that have a known destination. `suggestRuns` hands each kept target, with `-workspace`
 * arguments, to `XcodeRunSuggestions`, while `previewTargets` keeps only iOS apps and adds a
 * derived-data path. Nothing is cached between calls, so each call runs `discover` again.
 */
package com.altatix.runner.toolchain

import app.runner.DerivedDataPaths
import app.runner.ProjectContext
import app.runner.RunProvider
import app.runner.XcodeRunSuggestions
import com.altatix.projectmodel.swift.TuistProject
import com.altatix.projectmodel.swift.TuistWorkspace
import com.altatix.runner.preview.SwiftPreviewTarget

/**
 * Swift/iOS projects described by a `Project.swift`: runs `tuist generate` first, then drives the
 * generated `<Workspace>.xcworkspace` through the same `xcodebuild` tooling as the Xcode
 * toolchain — once per target.
 */
class TuistToolchain : RunProvider {
    override val id = "tuist"
    override val label = "Tuist"

    private val configFileNames = setOf("Project.swift")

    override val configFiles: Set<String> = configFileNames

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        val found = discover(path, context) ?: return emptyList()
        // Only the first eight targets are used, and each target's list of suggestions is
        // flattened into one result.
        return found.targets.take(8).flatMap { t ->
            XcodeRunSuggestions.suggest(found.name, t, listOf("-workspace", "${found.workspace}.xcworkspace"), found.key, found.dir, found.prelude, label)
        }
    }

    /** Derives the iOS preview targets (non-tool targets with an iOS destination) from the Tuist project. */
    fun previewTargets(path: String, context: ProjectContext): List<SwiftPreviewTarget> {
        val found = discover(path, context) ?: return emptyList()
        // A `$HOME` in the derived-data path is replaced with the `user.home` property, or removed
        // when that property is null.
        val derivedData = DerivedDataPaths.derivedDataPath(found.name, found.key)
            .replace("\$HOME", System.getProperty("user.home") ?: "")
        val xcodeParams = listOf("-workspace", "${found.workspace}.xcworkspace")
        val iosTargets = found.targets
            .filter { !it.tool && it.platforms.contains("ios") }
        return iosTargets.map { t ->
            SwiftPreviewTarget(t.scheme, t.configuration, t.product, xcodeParams, ProjectContext.workingDir(found.dir), found.prelude, derivedData, t.minimumIos)
        }
    }

    private data class Discovered(val name: String, val workspace: String, val prelude: List<String>, val key: String, val dir: String, val targets: List<XcodeTarget>)

    private fun discover(path: String, context: ProjectContext): Discovered? {
        /**
         * A missing file or a null parse result ends discovery with null, which both callers turn
         * into an empty list.
         */
        val project = context.readText(path)?.let { TuistProject.parse(it) } ?: return null
        val name = project.name
        val dir = ProjectContext.parentDir(path)
        /**
         * Without a `Workspace.swift` that yields a name, the workspace takes the project name, so
         * project `App` gives `App.xcworkspace`.
         */
        val workspace = context.readText(ProjectContext.join(dir, "Workspace.swift"))?.let { TuistWorkspace.parse(it)?.name } ?: name
        val prelude = buildList {
            // `tuist install` is added only when `Tuist/Package.swift` exists, and it is listed
            // ahead of `tuist generate`.
            if (context.exists(ProjectContext.join(dir, "Tuist/Package.swift"))) add("tuist install")
            add("tuist generate --no-open")
        }
        /**
         * The key is the workspace path resolved against the project root.
         */
        val key = context.root.resolve(ProjectContext.join(dir, "$workspace.xcworkspace")).toString()
        val config = XcodeRunSuggestions.pickConfig(project.debugConfigurations)
        val targets = project.targets.mapNotNull { target ->
            val tool = when (target.product) {
                "app" -> false
                "commandLineTool" -> true
                else -> return@mapNotNull null
            }
            // A target with no iOS or macOS destination, for example one listing only `watchOS`,
            // gets an empty set and is dropped below.
            val platforms = buildSet {
                if (target.destinations.any { it in iosDestinations }) add("ios")
                if (target.destinations.any { it in macosDestinations }) add("macos")
            }
            if (platforms.isEmpty()) return@mapNotNull null
            // Tools keep the bare target name as their product and are set to macOS only; apps get
            // `.app`, so target `Demo` gives `Demo.app`.
            XcodeTarget(
                name = target.name, scheme = target.name, configuration = config, tool = tool,
                product = target.name + if (tool) "" else ".app", platforms = if (tool) setOf("macos") else platforms,
                minimumIos = target.minimumIos,
            )
        }
        return Discovered(name, workspace, prelude, key, dir, targets)
    }

    private companion object {
        private val iosDestinations = setOf("iOS", "iPhone", "iPad")
        private val macosDestinations = setOf("macOS", "mac")
    }
}
