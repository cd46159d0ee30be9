/*
 * Builds an iOS simulator app with xcodebuild only when needed, then prepares a separately signed
 * copy of it for preview. prepareBundle holds a lock keyed by the derived data path. It decides
 * whether to build by comparing the modification time of the built executable against the newest
 * relevant project source. Build output is streamed into throttled progress messages and collected
 * error excerpts. After the bundle is found, it is cloned into a staging folder, its Info.plist is
 * rewritten, and the copy is ad-hoc signed. Build problems are reported through onProgress and
 * yield null; staging problems throw IllegalStateException.
 */
package app.runner

import com.altatix.client.response.RunDeviceResponse
import com.altatix.process.ProcessSpec
import com.altatix.runner.preview.SwiftPreviewTarget
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * processRunner runs every external command here, and locks serializes prepareBundle calls that
 * share a derived data path.
 */
class PreviewBuilder(
    private val processRunner: ProcessExecutor,
    private val locks: KeyedMutex,
) {

    /**
     * Returns the staged bundle path with its rewritten bundle identifier, or null once a failure
     * has been reported through onProgress with inProgress false.
     */
    suspend fun prepareBundle(
        scheme: String,
        target: SwiftPreviewTarget,
        response: RunDeviceResponse,
        projectFiles: ProjectContext,
        forceRebuild: Boolean,
        onProgress: suspend (message: String, inProgress: Boolean, detail: String?) -> Unit,
    ): Pair<Path, String>? = locks.withLock(target.derivedData) {
        // With configuration "Debug" and product "App.app", this resolves to
        // derivedData/Build/Products/Debug-iphonesimulator/App.app.
        val rawBundle = Path.of(target.derivedData)
            .resolve("Build/Products/${target.configuration}-iphonesimulator/${target.product}")

        // forceRebuild skips the freshness check entirely, so no files are read before building.
        val needsBuild = forceRebuild || !checkBundleFreshness(scheme, rawBundle, projectFiles)
        if (needsBuild) {
            val ok = runXcodeBuild(target, response, projectFiles.root, onProgress)
            if (!ok) return@withLock null
        }
        // A skipped build or a zero exit code does not by itself prove the bundle exists at the
        // expected path, so that is checked before staging.
        if (!runInterruptible(Dispatchers.IO) { Files.isDirectory(rawBundle) }) {
            onProgress(target.scheme, false, "Built bundle was not produced at $rawBundle.")
            return@withLock null
        }
        onProgress("Preparing ${target.scheme} preview…", true, null)
        stageShadowBundle(rawBundle, Path.of(target.derivedData))
    }

    private suspend fun runXcodeBuild(
        target: SwiftPreviewTarget,
        response: RunDeviceResponse,
        projectRoot: Path,
        onProgress: suspend (String, Boolean, String?) -> Unit,
    ): Boolean {
        // A blank cwd or "." means the project root; otherwise it is resolved and normalized, so
        // "ios/../app" becomes root/app.
        val workDir = if (target.cwd != "." && !target.cwd.isBlank()) {
            projectRoot.resolve(target.cwd).normalize()
        } else {
            projectRoot
        }
        // The container words are passed to xcodebuild unchanged, and their last word is taken as
        // the project or workspace path relative to workDir.
        val container = workDir.resolve(target.container.last())
        // The prelude commands generate the Xcode project, so they only run while it is missing.
        if (!runInterruptible(Dispatchers.IO) { Files.exists(container) }) {
            for (rawPrelude in target.prelude) {
                // Quotes are not interpreted; each whitespace-separated word becomes one argument,
                // and empty prelude entries are skipped.
                val words = rawPrelude.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (words.isEmpty()) continue
                onProgress("Generating Xcode project (${words.first()})…", true, null)
                val result = processRunner.run(
                    ProcessSpec(command = words, cwd = workDir, mergeErrorStream = true),
                    2.minutes,
                )
                if (!result.ok) {
                    // Command output is preferred as the detail, and the exit code is used only
                    // when the output is blank.
                    val detail = result.output.trim().ifBlank {
                        "${words.first()} exited with code ${result.exitCode}."
                    }
                    onProgress("Project generation failed (${words.first()})", false, detail)
                    return false
                }
            }
        }

        onProgress("Building ${target.scheme}…", true, null)
        val cmd = listOf("xcodebuild") + target.container + listOf(
            "-scheme", target.scheme,
            "-configuration", target.configuration,
            "-destination", "id=${response.id}",
            "-derivedDataPath", target.derivedData,
            "build",
        )
        val collected = mutableListOf<String>()
        // Keeps the last 30 non-blank lines, used as the failure detail when no error line was
        // recognized.
        val recent = ArrayDeque<String>()
        // Counts how many lines after an error may still be kept as its source excerpt.
        var inExcerpt = 0
        var lastProgressAt = 0L
        val exitCode = processRunner.runStreaming(
            ProcessSpec(
                command = cmd,
                cwd = workDir,
                env = mapOf("NSUnbufferedIO" to "YES"),
                mergeErrorStream = true,
            ),
            10.minutes,
        ) { line ->
            val text = line.text.trimEnd()
            if (text.isBlank()) return@runStreaming
            if (recent.size >= 30) recent.removeFirst()
            recent.addLast(text)
            when {
                text.contains(": error:") || text.startsWith("xcodebuild: error:") -> {
                    collected += text
                    inExcerpt = 2
                }
                // After an error line, up to two following lines that start with a digit or
                // contain "|" or "^" are kept; any other line ends the excerpt.
                inExcerpt > 0 && (text.trimStart().firstOrNull()?.isDigit() == true ||
                    text.contains("|") || text.contains("^")) -> {
                    collected += text
                    inExcerpt--
                }
                else -> inExcerpt = 0
            }
            // Progress is throttled to at most one message per 200 ms (200_000_000 ns); messages
            // arriving sooner are dropped, not queued.
            progressMessage(text, target.scheme)?.let { message ->
                val now = System.nanoTime()
                if (now - lastProgressAt >= 200_000_000L) {
                    lastProgressAt = now
                    onProgress(message, true, null)
                }
            }
        }
        if (exitCode == 0) return true
        // Recognized error lines win over the recent tail, and the exit code message is used only
        // when both are empty.
        val detail = if (collected.isNotEmpty()) {
            collected.joinToString("\n")
        } else {
            recent.joinToString("\n").ifBlank {
                "xcodebuild exited with code $exitCode."
            }
        }
        onProgress("Build failed (${target.scheme})", false, detail)
        return false
    }

    /**
     * The copy lives in derivedRoot/WtfPreview, so the built bundle itself is never edited or
     * re-signed here.
     */
    private suspend fun stageShadowBundle(rawBundle: Path, derivedRoot: Path): Pair<Path, String> {
        val stagingRoot = derivedRoot.resolve("WtfPreview")
        val shadow = stagingRoot.resolve(rawBundle.fileName)
        // The old shadow is removed first, because cp -R into an existing directory would nest the
        // bundle inside it instead of replacing it.
        runInterruptible(Dispatchers.IO) { resetDirectory(shadow, stagingRoot) }
        // On macOS, cp -c clones files instead of copying their data. If that fails, what it left
        // is deleted and a plain recursive copy is tried with a longer timeout.
        var copy = processRunner.run(
            ProcessSpec(
                command = listOf("cp", "-cR", rawBundle.toString(), shadow.toString()),
                mergeErrorStream = true,
            ),
            30.seconds,
        )
        if (!copy.ok) {
            runInterruptible(Dispatchers.IO) { resetDirectory(shadow, stagingRoot) }
            copy = processRunner.run(
                ProcessSpec(
                    command = listOf("cp", "-R", rawBundle.toString(), shadow.toString()),
                    mergeErrorStream = true,
                ),
                60.seconds,
            )
            if (!copy.ok) {
                throw IllegalStateException("Failed to stage shadow preview bundle: ${copy.output.trim()}")
            }
        }
        // The plist is rewritten before signing, since editing a signed bundle afterwards would
        // invalidate its signature.
        val bundleId = runInterruptible(Dispatchers.IO) { rewriteBundleId(shadow) }
        val sign = processRunner.run(
            ProcessSpec(
                command = listOf("codesign", "--force", "--sign", "-", shadow.toString()),
                mergeErrorStream = true,
            ),
            30.seconds,
        )
        if (!sign.ok) {
            throw IllegalStateException("Failed to ad-hoc sign shadow preview bundle: ${sign.output.trim()}")
        }
        return shadow to bundleId
    }

    private suspend fun checkBundleFreshness(
        scheme: String,
        bundle: Path,
        projectFiles: ProjectContext,
    ): Boolean =
        runInterruptible(Dispatchers.IO) { isBundleFresh(bundle, scheme, projectFiles) }

    /**
     * A path is rejected if any part is hidden or is a .xcresult, .xctestproducts or .dSYM folder.
     * It is then rejected if test folders are excluded and a part is or ends in "Tests". Otherwise
     * it is accepted if it has a source extension or lies inside an asset catalog. For example,
     * "App/Assets.xcassets/Icon.png" counts, while "AppTests/Foo.swift" counts only when tests are
     * allowed.
     */
    private fun isRelevantSource(path: String, testsAllowed: Boolean): Boolean {
        val parts = path.split("/")
        if (parts.any {
                it.startsWith(".") || it.endsWith(".xcresult") ||
                    it.endsWith(".xctestproducts") || it.endsWith(".dSYM")
            }
        ) {
            return false
        }
        if (!testsAllowed && parts.any { it == "Tests" || it.endsWith("Tests") }) return false
        return sourceExtensions.any { path.endsWith(it) } || path.contains(".xcassets/")
    }

    /**
     * "CompileSwift normal arm64 /p/Views/Home.swift" yields "Compiling Home.swift…"; if no word
     * ends in .swift, the target name is used instead.
     */
    private fun progressMessage(line: String, target: String): String? = when {
        line.startsWith("CompileSwift ") || line.startsWith("SwiftCompile ") -> {
            val source = line.split(" ")
                .firstOrNull { it.endsWith(".swift") }
                ?.substringAfterLast('/')
            if (source != null) "Compiling $source…" else "Compiling $target…"
        }
        line.startsWith("Ld ") -> "Linking $target…"
        line.startsWith("CompileAssetCatalog ") -> "Compiling assets…"
        else -> null
    }

    private fun deletePath(path: Path) {
        Files.deleteIfExists(path)
    }

    /**
     * Deleting in reverse path order removes children before their parent directories. The parent
     * is created if missing.
     */
    private fun resetDirectory(path: Path, parent: Path): Path {
        if (Files.exists(path)) {
            Files.walk(path).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach(::deletePath)
            }
        }
        return Files.createDirectories(parent)
    }

    /**
     * The suffix is added only once, so "app.demo" becomes "app.demo.wtfpreview" and stays that
     * way on later runs. The storyboard keys are dropped, and the file is written back as an XML
     * plist.
     */
    private fun rewriteBundleId(bundle: Path): String {
        val infoPlist = bundle.resolve("Info.plist")
        val dict = PropertyListParser.parse(infoPlist.toFile()) as? NSDictionary
            ?: error("Invalid Info.plist inside $bundle")
        val current = dict.objectForKey("CFBundleIdentifier")?.toString()
            ?.takeIf { it.isNotBlank() }
            ?: error("Missing CFBundleIdentifier in $infoPlist")
        val updated = if (current.endsWith(".wtfpreview")) current else "$current.wtfpreview"
        dict.put("CFBundleIdentifier", updated)
        dict.remove("UIMainStoryboardFile")
        dict.remove("UIMainStoryboardFile~ipad")
        infoPlist.writeText(dict.toXMLPropertyList())
        return updated
    }

    /**
     * Any missing or unparseable plist, or a missing executable, makes the bundle stale rather
     * than raising an error.
     */
    private fun isBundleFresh(
        path: Path,
        scheme: String,
        projectFiles: ProjectContext,
    ): Boolean {
        val infoPlist = path.resolve("Info.plist")
        if (!Files.isRegularFile(infoPlist)) return false
        val dict = runCatching { PropertyListParser.parse(infoPlist.toFile()) as? NSDictionary }
            .getOrNull() ?: return false
        // Without CFBundleExecutable, the bundle folder name minus ".app" is used, so "App.app"
        // looks for "App".
        val executableName = dict.objectForKey("CFBundleExecutable")
            ?.toString()
            ?.takeIf { it.isNotBlank() }
            ?: path.fileName.toString().removeSuffix(".app")
        val binary = path.resolve(executableName)
        val debugDylib = path.resolve("$executableName.debug.dylib")
        if (!Files.isRegularFile(binary) && !Files.isRegularFile(debugDylib)) return false

        // Either the executable or its .debug.dylib may be present; an unreadable time counts as
        // 0, and the newer of the two is used.
        val artifactTime = maxOf(
            runCatching { Files.getLastModifiedTime(binary).toMillis() }.getOrDefault(0L),
            runCatching { Files.getLastModifiedTime(debugDylib).toMillis() }.getOrDefault(0L),
        )
        if (artifactTime <= 0) return false
        // If any slash-separated part of the scheme is or ends in "Tests", test sources count
        // toward freshness.
        val testsAllowed = scheme.split("/").any { it == "Tests" || it.endsWith("Tests") }
        var newestSource = 0L
        // Sources whose time cannot be read count as 0. With no relevant sources at all,
        // newestSource stays 0 and the bundle is fresh.
        for (file in projectFiles.files) {
            if (!isRelevantSource(file, testsAllowed)) continue
            val mtime = runCatching {
                Files.getLastModifiedTime(projectFiles.root.resolve(file)).toMillis()
            }.getOrDefault(0L)
            if (mtime > newestSource) newestSource = mtime
        }
        // Equal timestamps count as fresh.
        return artifactTime >= newestSource
    }

    private companion object {
        /**
         * File suffixes that make a project file relevant to freshness; asset catalog contents are
         * matched separately by path.
         */
        val sourceExtensions = listOf(
            ".swift", ".m", ".mm", ".c", ".h", ".plist", ".storyboard", ".xib",
        )
    }
}
