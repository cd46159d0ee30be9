package app.runner

/** A rule declared in a Buck2 build file; [label] is `//pkg:name`, [file] the project-relative build file. */
data class Buck2Target(val label: String, val kind: String, val binary: Boolean, val file: String?)

/** Reads the rule calls of the Buck2 project whose `.buckconfig` sits in [root]. */
class Buck2TargetLoader(private val root: String) {

    /** Every named rule call in the `BUCK`, `BUCK.v2`, `TARGETS` and `TARGETS.v2` files under the root. */
    fun loadTargets(ctx: ProjectContext): List<Buck2Target> =
        ctx.listFiles(root).filter { it.substringAfterLast('/') in buildFiles }.flatMap { rel ->
            val text = ctx.readText(ProjectContext.join(root, rel)) ?: return@flatMap emptyList()
            val pkg = ProjectContext.parentDir(rel)
            val calls = ruleCall.findAll(text).toList()
            calls.mapIndexedNotNull { i, call ->
                // The name is the first `name = "…"` before the next top-level call.
                val body = text.substring(call.range.last + 1, calls.getOrNull(i + 1)?.range?.first ?: text.length)
                val name = nameArg.find(body)?.groupValues?.get(1) ?: return@mapIndexedNotNull null
                val kind = call.groupValues[1]
                Buck2Target("//$pkg:$name", kind, kind.endsWith("_binary"), ProjectContext.join(root, rel))
            }
        }

    companion object {
        private val buildFiles = setOf("BUCK", "BUCK.v2", "TARGETS", "TARGETS.v2")
        private val ruleCall = Regex("""(?m)^([A-Za-z_][\w.]*)\s*\(""")
        private val nameArg = Regex("""\bname\s*=\s*["']([^"']+)["']""")

        /** True for the repository root's `.buckconfig`: its `[cells]` root is `.`, or no folder above has one. */
        fun isBuckProject(path: String, ctx: ProjectContext): Boolean {
            val text = ctx.readText(path) ?: return false
            var section = ""
            val rootCell = text.lines().map { it.trim() }.any { line ->
                if (line.startsWith("[")) section = line
                section == "[cells]" && line.substringBefore('=').trim() == "root" && line.substringAfter('=', "").trim() == "."
            }
            return rootCell || ctx.dirAndAncestors(ProjectContext.parentDir(path)).drop(1)
                .none { ctx.isFile(ProjectContext.join(it, ".buckconfig")) }
        }
    }
}
