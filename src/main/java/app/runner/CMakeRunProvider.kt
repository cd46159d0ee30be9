package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.nativebuild.CMakeTarget
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/**
 * Suggest run configurations for a CMake tree. Each candidate launches the
 * target's built executable by path (`./build/debug/my_app`). The user is
 * responsible for building the target before running; the suggested
 * `reason` says so. Targets without a known executable are not suggested.
 */
class CMakeRunProvider : RunProvider {

    override val id = "cmake"
    override val label = "CMake"

    override val configFiles = setOf("CMakeLists.txt")

    // C and C++ source file extensions.
    override val testedExtensions = setOf("c", "cc", "cpp", "cxx", "c++")

    override fun suggestRuns(projectPath: String, context: ProjectContext): List<RunSuggestion> {
        if (!CMakeTreeLoader.isCMakeProject(projectPath, context)) return emptyList()
        val root = ProjectContext.parentDir(projectPath)
        val loader = CMakeTreeLoader(root)
        val rootTree = loader.rootTree(context)
        // With no discovered tree, the default tree is still scanned.
        val trees = loader.collectTrees(context, rootTree).ifEmpty { listOf(loader.defaultTree()) }
        val executables = trees.flatMap { loader.collect(context, it) }
        return executables.mapNotNull { target -> buildRunRequest(target, root, context)?.let { request ->
            RunSuggestion(
                definition = request,
                reason = "Executable from the CMake target ${target.name}. Build the target before running it.",
            )
        } }
    }

    override fun buildCommand(projectPath: String, context: ProjectContext, args: List<String>): TestCommand? {
        // Source-file args: run the executable target whose name matches one of
        // the files, else the single target named like a test, else ctest over
        // the build tree.
        if (args.isEmpty() || !CMakeTreeLoader.isCMakeProject(projectPath, context)) return null
        val root = ProjectContext.parentDir(projectPath)
        // Any arg holding a NUL or a `..` segment, split on either separator, rejects the whole
        // call.
        if (args.any { it.contains('\u0000') || it.split('/', '\\').contains("..") }) return null
        // Extensions match case-insensitively; an empty root accepts any path, otherwise the file
        // must sit under `root/`.
        val sources = args.filter { arg ->
            arg.substringAfterLast('.', "").lowercase() in testedExtensions &&
                (root.isEmpty() || arg.startsWith("$root/"))
        }
        if (sources.isEmpty()) return null
        // Owner stem example: `app/src/Foo_Test.cpp` gives `foo_test`.
        val owners = sources.map { it.substringAfterLast('/').substringBeforeLast('.').lowercase() }
        val loader = CMakeTreeLoader(root)
        val tree = loader.findTree(context, loader.rootTree(context)) ?: return null
        val rootPath = context.root.resolve(root).normalize()
        val executables = loader.collect(context, tree).filter { it.executable != null && it.name.isNotBlank() }
        // An equal name wins over a loose match; within each, the first executable in collect order
        // wins. A loose match is name contains stem, or stem contains name minus one trailing `s`:
        // target `parsers` matches `parser_main.cpp`.
        val exact = executables.firstOrNull { it.name.lowercase() in owners }
            ?: executables.firstOrNull { it.name.lowercase().let { n ->
                owners.any { o -> n.contains(o) || o.contains(n.removeSuffix("s")) }
            } }
        val picked = exact
            ?: executables.filter { it.name.lowercase().contains("test") }.singleOrNull()
        val program = picked?.executable
        val cmds = if (program != null) {
            // Path relative to the project root, such as `./build/debug/my_app`.
            listOf("./" + rootPath.relativize(program).joinToString("/"))
        } else {
            val dir = tree.path.ifBlank { "build" }
            listOf("ctest", "--test-dir", dir, "--output-on-failure")
        }
        return TestCommand(toolchain = "cmake", cwd = ProjectContext.workingDir(root), args = cmds)
    }

    companion object {
        fun buildRunRequest(
            target: CMakeTarget,
            projectDir: String,
            context: ProjectContext,
        ): RunConfigurationRequest? {
            val exec = target.executable ?: return null
            val root = context.root.resolve(projectDir)
            val rel = root.relativize(exec)
            // The executable is launched by a path relative to the project directory.
            val launchPath = "./" + rel.joinToString("/")
            return RunConfigurationRequest(
                name = listOf(target.name, target.configuration, target.build.takeIf { it != "build" })
                    .filterNot { it.isNullOrBlank() }
                    .joinToString(" · ")
                    .take(120),
                launch = RunLaunch(executable = launchPath),
                cwd = ProjectContext.workingDir(projectDir),
                toolchain = "cmake",
            )
        }
    }

}
