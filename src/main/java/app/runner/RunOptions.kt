package app.runner

import java.nio.file.FileSystems
import java.nio.file.Path

/** The project files a provider looks at. */
class RunOptions(private val files: List<String>) {
    /** The files whose name matches one of [names] (exactly, or a glob such as `*.rockspec`), shallowest first. */
    fun filter(names: Set<String>): List<String> =
        files.filter { FileMatcher.matches(it.substringAfterLast('/'), names) }
            .sortedWith(FallbackComparator(DepthComparator()))
}

/** Finds files directly in one folder by name. */
object FileMatcher {
    /** The files directly in [dir] whose names match [names], exactly or by glob, sorted by name. */
    fun match(ctx: ProjectContext, dir: String, names: Set<String>): List<String> =
        ctx.listFiles(dir).filter { '/' !in it && matches(it, names) }.sorted().map { ProjectContext.join(dir, it) }

    internal fun matches(fileName: String, names: Set<String>): Boolean = names.any { name ->
        if (name.any { it in "*?[{" }) FileSystems.getDefault().getPathMatcher("glob:$name").matches(Path.of(fileName))
        else name == fileName
    }
}
