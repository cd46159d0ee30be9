package app.runner

import com.altatix.projectmodel.nativebuild.XmakeTarget
import java.nio.file.FileSystems
import java.nio.file.Path

/** Reads the targets of an xmake project from its xmake.lua files, as text. */
object XmakeProjectTargets {
    private val token = Regex("""\b(target|set_kind)\s*\(?\s*["']([^"']+)["']|\bincludes\s*\(([^)]*)\)""")
    private val quoted = Regex("""["']([^"']+)["']""")

    /** True for the top-level xmake.lua: no folder above it holds one. */
    fun isTopLevel(path: String, ctx: ProjectContext): Boolean =
        ctx.dirAndAncestors(ProjectContext.parentDir(path)).drop(1).none { ctx.isFile(ProjectContext.join(it, "xmake.lua")) }

    /** The `target("…")` blocks of [path] and of the files it pulls in with `includes("…")`, in order. */
    fun listTargets(path: String, ctx: ProjectContext): List<XmakeTarget> =
        mutableListOf<XmakeTarget>().also { collect(path, ctx, it, mutableSetOf()) }

    private fun collect(path: String, ctx: ProjectContext, out: MutableList<XmakeTarget>, seen: MutableSet<String>) {
        if (!seen.add(path)) return
        val text = ctx.readText(path) ?: return
        val dir = ProjectContext.parentDir(path)
        var name: String? = null
        var kind: String? = null
        fun flush() {
            name?.let { out += XmakeTarget(it, kind == "binary", path) }
            name = null
        }
        for (m in token.findAll(text)) {
            when (m.groupValues[1]) {
                "target" -> { flush(); name = m.groupValues[2]; kind = null }
                "set_kind" -> if (name != null) kind = m.groupValues[2]
                else -> {
                    flush()
                    for (arg in quoted.findAll(m.groupValues[3]).map { it.groupValues[1] }) {
                        // A folder stands for its xmake.lua; a pattern such as `**/xmake.lua` is matched against the files.
                        val file = ProjectContext.join(dir, if (arg.endsWith(".lua")) arg else "$arg/xmake.lua")
                        if (arg.contains('*')) {
                            val glob = FileSystems.getDefault().getPathMatcher("glob:$file")
                            ctx.files.filter { glob.matches(Path.of(it)) }.sorted().forEach { collect(it, ctx, out, seen) }
                        } else {
                            collect(file, ctx, out, seen)
                        }
                    }
                }
            }
        }
        flush()
    }
}
