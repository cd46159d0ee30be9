package app.runner

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.CMakeTarget
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** A CMake build tree; [path] is relative to the project folder, "" for the project folder itself. */
data class CMakeTree(val path: String)

/** Finds the configured build trees of the CMake project in [root] and reads their File API replies. */
class CMakeTreeLoader(private val root: String) {

    fun rootTree(ctx: ProjectContext) = CMakeTree("")

    fun defaultTree() = CMakeTree("build")

    /** The folders under [from] holding a CMakeCache.txt: `build`, `build/ *`, `cmake-build-*`, `out/build/ *`, sorted. */
    fun collectTrees(ctx: ProjectContext, from: CMakeTree): List<CMakeTree> {
        val dir = ctx.root.resolve(root).resolve(from.path)
        val candidates = listOf("build") +
            subdirs(dir.resolve("build")).map { "build/$it" } +
            subdirs(dir).filter { it.startsWith("cmake-build-") } +
            subdirs(dir.resolve("out/build")).map { "out/build/$it" }
        return candidates.filter { dir.resolve(it).resolve("CMakeCache.txt").isRegularFile() }
            .map { ProjectContext.join(from.path, it) }.sorted().map(::CMakeTree)
    }

    fun findTree(ctx: ProjectContext, from: CMakeTree): CMakeTree? = collectTrees(ctx, from).firstOrNull()

    /** The EXECUTABLE targets of the tree's newest codemodel-v2 reply; none when CMake wrote no reply. */
    fun collect(ctx: ProjectContext, tree: CMakeTree): List<CMakeTarget> {
        val treeDir = ProjectContext.join(root, tree.path)
        val replyDir = ProjectContext.join(treeDir, ".cmake/api/v1/reply")
        val index = files(ctx.root.resolve(replyDir)).filter { it.startsWith("index-") && it.endsWith(".json") }.maxOrNull()
            ?: return emptyList()
        fun read(name: String) = ctx.readText(ProjectContext.join(replyDir, name))?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
        val codemodel = read(index)?.path("objects")
            ?.firstOrNull { it.path("kind").stringValue("") == "codemodel" && it.path("version").path("major").asInt() == 2 }
            ?.let { read(it.path("jsonFile").stringValue("")) } ?: return emptyList()
        val buildDir = ctx.root.resolve(treeDir).normalize()
        return codemodel.path("configurations").flatMap { configuration ->
            configuration.path("targets").mapNotNull { ref ->
                val target = read(ref.path("jsonFile").stringValue("")) ?: return@mapNotNull null
                if (target.path("type").stringValue("") != "EXECUTABLE") return@mapNotNull null
                CMakeTarget(
                    name = target.path("name").stringValue(""),
                    executable = target.path("artifacts").firstOrNull()?.path("path")?.stringValue(null)
                        ?.let { buildDir.resolve(it).normalize() },
                    configuration = configuration.path("name").stringValue(null),
                    build = tree.path,
                )
            }
        }
    }

    companion object {
        private val projectCall = Regex("""(?im)^\s*project\s*\(""")

        /** True when the CMakeLists.txt calls `project(`, as a top-level one does. */
        fun isCMakeProject(path: String, ctx: ProjectContext): Boolean =
            ctx.readText(path)?.let { projectCall.containsMatchIn(it) } ?: false

        private fun files(dir: Path): List<String> =
            if (!dir.isDirectory()) emptyList() else Files.list(dir).use { s -> s.map { it.name }.toList() }

        private fun subdirs(dir: Path): List<String> = files(dir).filter { dir.resolve(it).isDirectory() }
    }
}
