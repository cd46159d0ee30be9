package app.runner

import java.nio.file.Files
import java.nio.file.Path

/**
 * A view of one workspace: [root] is the real workspace folder, [files] the project-relative paths
 * the caller passes in. Reads go to disk and stay inside [root]: absolute paths and `..` are refused.
 */
class ProjectContext(root: Path, val files: List<String>) {
    val root: Path = root.toAbsolutePath().normalize()

    /** The file's text, or null when it is missing, outside the root or larger than [maxBytes]. */
    fun readText(path: String, maxBytes: Long = DEFAULT_MAX_BYTES): String? {
        val file = resolveInside(path) ?: return null
        return try {
            if (!Files.isRegularFile(file) || Files.size(file) > maxBytes) null
            else Files.readString(file)
        } catch (_: Exception) {
            null
        }
    }

    fun exists(path: String): Boolean = resolveInside(path)?.let(Files::exists) ?: false

    fun isFile(path: String): Boolean = resolveInside(path)?.let(Files::isRegularFile) ?: false

    fun isDirectory(path: String): Boolean = resolveInside(path)?.let(Files::isDirectory) ?: false

    fun isExecutable(path: String): Boolean =
        resolveInside(path)?.let { Files.isRegularFile(it) && Files.isExecutable(it) } ?: false

    /** The files under [dir], at any depth, relative to [dir]. */
    fun listFiles(dir: String): List<String> {
        val prefix = if (dir.isEmpty() || dir == ".") "" else dir.trimEnd('/') + "/"
        return files.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.filter { it.isNotEmpty() }
    }

    /** [dir] and its ancestors up to the root, nearest first. */
    fun dirAndAncestors(dir: String): List<String> = generateSequence(normalizeDir(dir)) { current ->
        if (current.isEmpty()) null else parentDir(current)
    }.toList()

    /** The workspace folder's name. */
    fun projectName(): String = root.fileName?.toString() ?: "project"

    /** Where a Dart workspace member's resolution may live: [dir] and each ancestor holding a pubspec.yaml. */
    fun workspaceDirs(dir: String): List<String> =
        dirAndAncestors(dir).filterIndexed { index, it -> index == 0 || exists(join(it, "pubspec.yaml")) }

    private fun resolveInside(path: String): Path? {
        if (path.startsWith("/") || path.split('/').any { it == ".." }) return null
        val resolved = root.resolve(normalizeDir(path)).normalize()
        return resolved.takeIf { it.startsWith(root) }
    }

    companion object {
        private const val DEFAULT_MAX_BYTES = 4L * 1024 * 1024

        /** `dir/name`, or `name` when [dir] is the root. */
        fun join(dir: String, name: String): String {
            val base = normalizeDir(dir)
            return if (base.isEmpty()) name else "$base/$name"
        }

        /** The folder that holds [path]; "" at the root. */
        fun parentDir(path: String): String {
            val clean = normalizeDir(path)
            val slash = clean.lastIndexOf('/')
            return if (slash < 0) "" else clean.substring(0, slash)
        }

        /** A folder as a run's cwd: the root is ".". */
        fun workingDir(dir: String): String = normalizeDir(dir).ifEmpty { "." }

        private fun normalizeDir(dir: String): String =
            dir.trim().removePrefix("./").trim('/').let { if (it == ".") "" else it }
    }
}
