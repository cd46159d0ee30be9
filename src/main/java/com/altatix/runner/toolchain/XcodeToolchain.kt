/*
 * Turns an Xcode `project.pbxproj` into run suggestions and SwiftUI preview hosts. `locate` works
 * out the project name, its folder, the `xcodebuild` container arguments and an absolute key. The
 * container is a referencing workspace when `findWorkspace` finds one, and the project otherwise.
 * `readTargets` parses the property list and keeps application and tool targets that build for iOS
 * or macOS. It overlays target build settings on the project's for the picked configuration, then
 * fans each target out over the shared schemes that point at it. `suggestRuns` hands up to eight
 * targets to `XcodeRunSuggestions`, and `targetsFor` keeps only the iOS apps, for previews.
 */
package com.altatix.runner.toolchain

import app.runner.DerivedDataPaths
import app.runner.ProjectContext
import app.runner.RunProvider
import app.runner.XcodeRunSuggestions
import app.runner.XmlParser
import com.altatix.runner.preview.SwiftPreviewTarget
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import org.w3c.dom.Element

/**
 * Xcode projects (`<Name>.xcodeproj/project.pbxproj`): the app and command-line tool targets, run
 * through the shared schemes that launch them, built with `xcodebuild`.
 */
class XcodeToolchain : RunProvider {
    override val id = "xcode"
    override val label = "Xcode"
    override val configFiles = setOf("project.pbxproj")

    /**
     * Returns nothing unless the path sits inside a `.xcodeproj` folder; `flatMap` is used because
     * one target can yield several suggestions, as the test's "Store (iOS)" and "Store (macOS)"
     * pair shows.
     */
    override fun suggestRuns(path: String, project: ProjectContext): List<RunSuggestion> {
        val found = locate(path, project) ?: return emptyList()
        // A project.yml or Project.swift beside it owns the project: its toolchain suggests the runs.
        if (project.exists(ProjectContext.join(found.dir, "project.yml")) ||
            project.exists(ProjectContext.join(found.dir, "Project.swift"))
        ) return emptyList()
        // At most eight targets, after scheme fan-out, are turned into suggestions.
        return readTargets(path, project).take(8).flatMap {
            XcodeRunSuggestions.suggest(found.name, it, found.container, found.key, found.dir, emptyList(), label)
        }
    }

    /** The iOS app targets of the project at [pbxprojPath] that can host SwiftUI previews. */
    fun targetsFor(pbxprojPath: String, project: ProjectContext, prelude: List<String>): List<SwiftPreviewTarget> {
        val found = locate(pbxprojPath, project) ?: return emptyList()
        // The DerivedData path comes back with a literal `$HOME`, replaced here by the `user.home`
        // property, or by an empty string when that property is unset.
        val derivedData = DerivedDataPaths.derivedDataPath(found.name, found.key)
            .replace("\$HOME", System.getProperty("user.home") ?: "")
        // Tools are excluded, and a target building for both iOS and macOS still qualifies because
        // only "ios" membership is checked.
        return readTargets(pbxprojPath, project).filter { !it.tool && "ios" in it.platforms }.map {
            SwiftPreviewTarget(
                it.scheme, it.configuration, it.product, found.container, ProjectContext.workingDir(found.dir),
                prelude, derivedData, it.minimumIos,
            )
        }
    }

    /**
     * `name` drops the `.xcodeproj` suffix, `dir` is the folder holding the project, `container`
     * holds the `xcodebuild` arguments and `key` is the container's absolute path.
     */
    private data class Located(val name: String, val dir: String, val container: List<String>, val key: String)

    private fun locate(path: String, project: ProjectContext): Located? {
        /**
         * Example: "App/Demo.xcodeproj/project.pbxproj" gives xcodeproj "App/Demo.xcodeproj", dir
         * "App" and fileName "Demo.xcodeproj"; a pbxproj outside a .xcodeproj folder gives null.
         */
        val xcodeproj = ProjectContext.parentDir(path)
        if (!xcodeproj.endsWith(".xcodeproj")) return null
        val dir = ProjectContext.parentDir(xcodeproj)
        val fileName = xcodeproj.substringAfterLast('/')
        // A workspace that references the project is built instead of the project alone.
        val container = findWorkspace(dir, fileName, project)?.let { listOf("-workspace", it) }
            ?: listOf("-project", fileName)
        /**
         * `container.last()` is the workspace or project file name, so the key for a project at
         * the root is "<root>/Demo.xcodeproj", the string the DerivedData hash in the tests is
         * taken from.
         */
        val key = project.root.resolve(ProjectContext.join(dir, container.last())).toString()
        return Located(fileName.removeSuffix(".xcodeproj"), dir, container, key)
    }

    /** The app and tool targets, one per shared scheme that runs them; any failure gives none. */
    private fun readTargets(path: String, project: ProjectContext): List<XcodeTarget> = runCatching {
        // The `!!` on `readText`, the casts and a parse error all throw inside `runCatching`, so a
        // missing or malformed file gives an empty list.
        val root = PropertyListParser.parse(project.readText(path)!!.toByteArray()) as NSDictionary
        val objects = root["objects"] as NSDictionary
        // Objects are referenced by id strings that key the `objects` dictionary; a null id, an
        // unknown id or a non-dictionary entry gives null.
        fun objectFor(id: NSObject?): NSDictionary? = id?.let { objects[it.toString()] as? NSDictionary }
        // Configuration name → build settings, for a project or a target.
        fun configurations(owner: NSDictionary): Map<String, Map<String, NSObject>> =
            ((objectFor(owner["buildConfigurationList"])?.get("buildConfigurations") as? NSArray)?.array.orEmpty())
                .mapNotNull(::objectFor)
                .associate { it["name"].toString() to (it["buildSettings"] as? NSDictionary).orEmpty() }
        val proj = objectFor(root["rootObject"])!!
        val projectConfigurations = configurations(proj)
        val targets = (proj["targets"] as NSArray).array.mapNotNull { targetId ->
            val target = objectFor(targetId) ?: return@mapNotNull null
            // Only application and command-line tool product types survive; unit test bundles and
            // any other type are dropped here.
            val tool = when (target["productType"]?.toString()) {
                "com.apple.product-type.application" -> false
                "com.apple.product-type.tool" -> true
                else -> return@mapNotNull null
            }
            val name = target["name"].toString()
            val targetConfigurations = configurations(target)
            // The tests show the choice: keys [Release, Beta-debug] pick "Beta-debug", no keys
            // pick "Debug" and [Release] picks "Release".
            val configuration = XcodeRunSuggestions.pickConfig(targetConfigurations.keys.toList())
            // Target settings override the project's.
            val settings = projectConfigurations[configuration].orEmpty() + targetConfigurations[configuration].orEmpty()
            // `SUPPORTED_PLATFORMS` is preferred over `SDKROOT`; "iphoneos iphonesimulator macosx"
            // maps to {ios, macos}, and unknown words are ignored.
            val platforms = (settings["SUPPORTED_PLATFORMS"] ?: settings["SDKROOT"])?.toString().orEmpty()
                .split(' ').mapNotNull {
                    when (it) {
                        "iphoneos", "iphonesimulator" -> "ios"
                        "macosx" -> "macos"
                        else -> null
                    }
                }.toSet()
            // A target whose settings name neither platform is skipped.
            if (platforms.isEmpty()) return@mapNotNull null
            // Both placeholder spellings are replaced, so "$(TARGET_NAME)" on target Demo gives
            // "Demo", and an app's product then becomes "Demo.app".
            val product = (settings["PRODUCT_NAME"]?.toString() ?: name)
                .replace("\$(TARGET_NAME)", name).replace("\${TARGET_NAME}", name)
            targetId.toString() to XcodeTarget(
                name = name, scheme = name, configuration = configuration, tool = tool,
                product = product + if (tool) "" else ".app",
                platforms = if (tool) setOf("macos") else platforms,
                minimumIos = settings["IPHONEOS_DEPLOYMENT_TARGET"]?.toString(),
            )
        }
        // Schemes are read from the `.xcodeproj` folder itself, the parent of the pbxproj.
        val schemes = readSchemes(ProjectContext.parentDir(path), project)
        // A target run by shared schemes becomes one entry per scheme; others keep their name.
        targets.flatMap { (targetId, target) ->
            val runs = schemes.filter { it.blueprint == targetId }
            if (runs.isEmpty()) listOf(target)
            else runs.map {
                target.copy(
                    scheme = it.name, configuration = it.configuration ?: target.configuration,
                    arguments = it.arguments, environment = it.environment,
                )
            }
        }
    }.getOrDefault(emptyList())

    private data class Scheme(
        val name: String,
        val blueprint: String,
        val configuration: String?,
        val arguments: List<String>,
        val environment: Map<String, String>,
    )

    /**
     * Two slashes keep only files directly in `xcshareddata/xcschemes`, and sorting gives a stable
     * scheme order.
     */
    private fun readSchemes(xcodeproj: String, project: ProjectContext): List<Scheme> =
        project.listFiles(xcodeproj)
            .filter { it.startsWith("xcshareddata/xcschemes/") && it.endsWith(".xcscheme") && it.count { c -> c == '/' } == 2 }
            .sorted()
            .mapNotNull { file ->
                val doc = project.readText(ProjectContext.join(xcodeproj, file))?.let(XmlParser::parse) ?: return@mapNotNull null
                // The runnable's reference is preferred; without one, the first build entry's
                // reference is used, and a scheme with neither is dropped.
                val launch = doc.getElementsByTagName("LaunchAction").item(0) as Element?
                val reference = (launch?.elements("BuildableProductRunnable")?.firstOrNull()?.elements("BuildableReference")
                    ?: doc.documentElement.elements("BuildActionEntry").firstOrNull()?.elements("BuildableReference"))
                    ?.firstOrNull() ?: return@mapNotNull null
                // Only entries marked "YES" count, so an argument with `isEnabled="NO"` is left
                // out.
                val enabled = { e: Element -> e.getAttribute("isEnabled") == "YES" }
                Scheme(
                    name = file.substringAfterLast('/').removeSuffix(".xcscheme"),
                    blueprint = reference.getAttribute("BlueprintIdentifier"),
                    configuration = launch?.getAttribute("buildConfiguration")?.ifEmpty { null },
                    arguments = launch?.elements("CommandLineArgument")?.filter(enabled)?.map { it.getAttribute("argument") }.orEmpty(),
                    environment = launch?.elements("EnvironmentVariable")?.filter(enabled)
                        ?.associate { it.getAttribute("key") to it.getAttribute("value") }.orEmpty(),
                )
            }

    companion object {
        /**
         * The `<W>.xcworkspace` directly in [dir] (first by name) whose `contents.xcworkspacedata`
         * references [xcodeproj], or null.
         */
        fun findWorkspace(dir: String, xcodeproj: String, project: ProjectContext): String? =
            project.listFiles(dir)
                .filter { it.endsWith(".xcworkspace/contents.xcworkspacedata") && it.count { c -> c == '/' } == 1 }
                .sorted()
                .firstOrNull { entry ->
                    val doc = project.readText(ProjectContext.join(dir, entry))?.let(XmlParser::parse) ?: return@firstOrNull false
                    XmlParser.elementsNamed(doc, "FileRef").any { ref ->
                        // The reference's path, below the locations of the groups holding it.
                        var location = workspaceLocation(ref) ?: return@any false
                        var parent = ref.parentNode
                        while (parent is Element && parent.tagName == "Group") {
                            // Each enclosing `Group` prefixes its own location, and a group
                            // without a usable one adds an empty part.
                            location = ProjectContext.join(workspaceLocation(parent).orEmpty(), location)
                            parent = parent.parentNode
                        }
                        location == xcodeproj
                    }
                }
                ?.substringBefore('/')

        private fun workspaceLocation(e: Element): String? = e.getAttribute("location").let {
            if (it.startsWith("group:") || it.startsWith("container:")) it.substringAfter(':') else null
        }

        private fun Element.elements(tag: String): List<Element> =
            getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
    }
}
