package app.runner

import com.altatix.client.response.RunDeviceResponse
import com.altatix.client.response.SwiftPreviewInspectResponse
import com.altatix.runner.preview.SwiftPreviewTarget
import com.altatix.runner.preview.SwiftPreviews
import com.altatix.runner.toolchain.TuistToolchain
import com.altatix.runner.toolchain.XcodeGenToolchain
import com.altatix.runner.toolchain.XcodeToolchain
import java.nio.file.Path
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Inspection helper for SwiftUI previews: it reports the `#Preview` blocks a Swift file contains
 * and, unless only previews are asked for, the schemes that could host them plus the simulator a
 * preview would render on.
 */
class SwiftPreviewInspector(
    private val simulators: SimctlDeviceLister = SimctlDeviceLister(),
    private val xcodeCheck: () -> Boolean = { isXcodeAvailable() },
) {
    // Toolchains that list preview targets from XcodeGen `project.yml`, Tuist `Project.swift`
    // and Xcode projects.
    private val xcodeGenTool = XcodeGenToolchain()
    private val tuistTool = TuistToolchain()
    private val xcodeTool = XcodeToolchain()

    /** Inspects the `#Preview`s in [relativePath]; with [previewsOnly] no host scheme or simulator is looked up. */
    suspend fun inspect(
        relativePath: String,
        project: ProjectContext,
        previewsOnly: Boolean,
    ): SwiftPreviewInspectResponse {
        if (previewsOnly) {
            // Previews only: no host scheme or simulator is looked up.
            val previews = runInterruptible(Dispatchers.IO) { readPreviews(relativePath, project) }
            return SwiftPreviewInspectResponse(
                ready = true,
                reason = null,
                previews = previews,
                schemes = emptyList(),
                scheme = null,
                devices = emptyList(),
                device = null,
            )
        }
        // Reading the file and probing for Xcode block, so they run on the IO dispatcher.
        val (previews, hasXcode, targets) = runInterruptible(Dispatchers.IO) {
            val previews = readPreviews(relativePath, project)
            val hasXcode = xcodeCheck()
            // Targets are looked up only when Xcode is available; otherwise the list stays empty.
            val targets = if (hasXcode) findTargets(relativePath, project) else emptyList()
            Triple(previews, hasXcode, targets)
        }
        if (!hasXcode) {
            return SwiftPreviewInspectResponse(
                ready = false,
                reason = "SwiftUI previews require macOS with Xcode installed.",
                previews = previews,
                schemes = emptyList(),
                scheme = null,
                devices = emptyList(),
                device = null,
            )
        }
        if (targets.isEmpty()) {
            return SwiftPreviewInspectResponse(
                ready = false,
                reason = "No runnable iOS app scheme was found in this workspace to host SwiftUI previews.",
                previews = previews,
                schemes = emptyList(),
                scheme = null,
                devices = emptyList(),
                device = null,
            )
        }
        // The first (highest ranked) target is the primary host; its minimum iOS shortlists the device.
        val schemes = targets.map { it.scheme }.distinct()
        val devices = listDevices()
        if (devices.isEmpty()) {
            return SwiftPreviewInspectResponse(
                ready = false,
                reason = "No iOS Simulator runtime is installed in Xcode.",
                previews = previews,
                schemes = schemes,
                scheme = targets.first().scheme,
                devices = emptyList(),
                device = null,
            )
        }
        // This is the same first target whose scheme is reported when no devices exist.
        val target = targets.first()
        val selected = pickDevice(devices, target.minimumIos)
        return SwiftPreviewInspectResponse(
            ready = true,
            reason = null,
            previews = previews,
            schemes = schemes,
            scheme = target.scheme,
            devices = devices,
            device = selected?.id,
        )
    }

    /**
     * Every iOS preview target the workspace offers, de-duplicated by working directory + scheme.
     * Project directories (holding a `project.yml`, a `Project.swift` or an `.xcodeproj`) are ranked
     * by how many leading path segments they share with the file's directory, then by depth, then
     * by name.
     */
    fun findTargets(relativePath: String, project: ProjectContext): List<SwiftPreviewTarget> {
        val specDirs = mutableSetOf<String>()
        for (path in project.files) {
            when (path.substringAfterLast('/')) {
                "project.yml" -> specDirs += ProjectContext.parentDir(path)
                "Project.swift" -> specDirs += ProjectContext.parentDir(path)
                "project.pbxproj" -> {
                    // dir of the project.pbxproj file is `*.xcodeproj`; its parent is a project dir.
                    val xcodeproj = ProjectContext.parentDir(path)
                    // A `project.pbxproj` counts only when its directory ends in `.xcodeproj`, and
                    // then the directory above that becomes a project dir.
                    if (xcodeproj.endsWith(".xcodeproj")) specDirs += ProjectContext.parentDir(xcodeproj)
                }
            }
        }
        val fileDir = ProjectContext.parentDir(relativePath)
        val fileSegments = splitPath(fileDir)
        // Example: for a file in `App/Sources/Views`, the dir `App` shares 1 segment and the root
        // shares 0, so `App` ranks first. On a tie, the shallower dir comes first, then the name
        // decides.
        val ranked = specDirs.sortedWith(
            compareByDescending<String> { commonPrefixLength(fileSegments, splitPath(it)) }
                .thenBy { splitPath(it).size }
                .thenBy { it },
        )
        val seen = mutableSetOf<String>()
        return buildList {
            for (dir in ranked) {
                for (target in collectTargets(dir, project)) {
                    // The key is `cwd:scheme`, and the first one seen wins, so a duplicate keeps
                    // the copy from the higher-ranked directory.
                    if (seen.add("${target.cwd}:${target.scheme}")) add(target)
                }
            }
        }
    }

    // The root (blank or ".") has no segments, so it shares 0 with any file and has depth 0.
    private fun splitPath(path: String): List<String> =
        if (path.isBlank() || path == ".") emptyList() else path.split('/').filter { it.isNotEmpty() }

    private fun commonPrefixLength(a: List<String>, b: List<String>): Int {
        var idx = 0
        val limit = min(a.size, b.size)
        // Example: [App, Sources] against [App, Tests] gives 1.
        while (idx < limit && a[idx] == b[idx]) idx++
        return idx
    }

    /** Lists the simulators available to host the preview. */
    suspend fun listDevices(): List<RunDeviceResponse> = simulators.listDevices()

    /**
     * Chooses a simulator for a preview. Devices whose OS is at least [minimumIos] are preferred
     * when any qualifies; among them a booted iPhone comes first, then any booted device, then any
     * iPhone, then the first device.
     */
    fun pickDevice(devices: List<RunDeviceResponse>, minimumIos: String?): RunDeviceResponse? {
        if (devices.isEmpty()) return null
        // A null minimum becomes 0, which turns the OS filter off.
        val min = minimumIos?.let(SimctlDeviceLister.DeviceSource::parseOsVersion) ?: 0
        val atLeastMin = if (min > 0) {
            devices.filter { SimctlDeviceLister.DeviceSource.parseOsVersion(it.osVersion) >= min }
        } else devices
        // If no device meets the minimum, every device stays a candidate instead of none.
        val candidates = if (atLeastMin.isNotEmpty()) atLeastMin else devices
        return candidates.firstOrNull { it.family == "iPhone" && it.booted }
            ?: candidates.firstOrNull { it.booted }
            ?: candidates.firstOrNull { it.family == "iPhone" }
            ?: candidates.first()
    }

    /**
     * Targets found under [dir]: XcodeGen's (`project.yml`), then Tuist's (`Project.swift`), then
     * those of the `.xcodeproj`s directly in [dir] whose schemes the specs didn't already declare.
     */
    private fun collectTargets(dir: String, project: ProjectContext): List<SwiftPreviewTarget> {
        val ymlTargets =
            ProjectContext.join(dir, "project.yml")
                .takeIf(project::exists)
                ?.let { xcodeGenTool.previewTargets(it, project) }
                .orEmpty()
        val swiftTargets =
            ProjectContext.join(dir, "Project.swift")
                .takeIf(project::exists)
                ?.let { tuistTool.previewTargets(it, project) }
                .orEmpty()
        val declared = (ymlTargets + swiftTargets).map { it.scheme }.toSet()
        // The `.xcodeproj` targets get the `xcodegen generate --quiet` command only when this
        // dir's `project.yml` produced targets.
        val commands = if (ymlTargets.isNotEmpty()) listOf("xcodegen generate --quiet") else emptyList()
        val pbxprojProjects = project.listFiles(dir)
            .filter { it.endsWith(".xcodeproj/project.pbxproj") && it.count { ch -> ch == '/' } == 1 }
            .map { ProjectContext.join(dir, it) }
            .sorted()
        val pbxprojTargets = pbxprojProjects
            .flatMap { xcodeTool.targetsFor(it, project, commands) }
            .filterNot { it.scheme in declared }
        return ymlTargets + swiftTargets + pbxprojTargets
    }

    private fun readPreviews(relativePath: String, project: ProjectContext) =
        SwiftPreviews.findPreviews(project.readText(relativePath, maxBytes = 2L * 1024 * 1024).orEmpty())

    companion object {
        /** True on macOS; elsewhere only when `xcrun` is found on `PATH`. */
        private fun isXcodeAvailable(): Boolean {
            // If `os.name` is unset it becomes empty, so the non-Mac branch is taken.
            val isMac = System.getProperty("os.name").orEmpty().contains("Mac", ignoreCase = true)
            if (!isMac) {
                return ExecutableResolver().resolveExecutable("xcrun", Path.of("."), System.getenv("PATH")) != null
            }
            return true
        }
    }
}
