package app.runner

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.MesonBuild
import com.altatix.projectmodel.nativebuild.MesonTarget
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** The Meson project in [root] and the build directories configured for it. */
class MesonProject(private val root: String) {

    /** The folders directly in the project that hold `meson-info/meson-info.json`, sorted. */
    fun buildDirectories(ctx: ProjectContext): List<MesonBuild> {
        val dir = ctx.root.resolve(root)
        if (!dir.isDirectory()) return emptyList()
        return Files.list(dir).use { s -> s.filter { it.resolve("meson-info/meson-info.json").isRegularFile() }.map { it.name }.toList() }
            .sorted().map(::MesonBuild)
    }

    /** The executables `meson-info/intro-targets.json` lists for [build]. */
    fun targets(ctx: ProjectContext, build: MesonBuild): List<MesonTarget> {
        val text = ctx.readText(ProjectContext.join(ProjectContext.join(root, build.name), "meson-info/intro-targets.json"))
            ?: return emptyList()
        val targets = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        return targets.filter { it.path("type").stringValue("") == "executable" }.map { target ->
            MesonTarget(
                target.path("name").stringValue(""),
                target.path("filename").firstOrNull()?.stringValue(null)?.let { Path.of(it) },
            )
        }
    }

    companion object {
        private val projectCall = Regex("""(?m)^\s*project\s*\(""")

        /** True when the meson.build calls `project(`, as only the top-level one does. */
        fun detect(path: String, ctx: ProjectContext): Boolean =
            ctx.readText(path)?.let { projectCall.containsMatchIn(it) } ?: false
    }
}
