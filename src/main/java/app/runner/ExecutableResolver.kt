/*
 * Finds an executable file for a command name, and adds a resolved file's directory to a
 * PATH-style string. Names containing a slash are resolved against the working directory directly.
 * Bare names are searched in the caller's PATH entries, then in the default search paths supplied
 * at construction. Both methods split on the platform path separator and ignore blank entries.
 */
package app.runner

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class ExecutableResolver(
    private val searchPaths: List<Path> = SearchPathProvider.searchPathsFor(
        home = Path.of(System.getProperty("user.home")),
        env = System.getenv(),
    ),
) {
    fun resolveExecutable(name: String, workingDir: Path, pathValue: String?): Path? {
        if (name.isEmpty()) return null

        val namePath = runCatching { Path.of(name) }.getOrNull() ?: return null
        // An absolute name replaces the working directory on resolve, while a relative one such as
        // bin/tool becomes workingDir/bin/tool.
        if (namePath.isAbsolute || '/' in name) {
            return workingDir.resolve(namePath).normalize().takeIf(::isExecutableFile)
        }

        // Bare command names are looked up in the given PATH entries first, then in the default search paths.
        val directories = pathValue.orEmpty()
            .split(File.pathSeparatorChar)
            .filter(String::isNotBlank)
            .mapNotNull { runCatching { workingDir.resolve(it) }.getOrNull() }

        // The first directory holding a regular executable file wins; relative PATH entries were
        // already resolved against workingDir.
        return (directories + searchPaths)
            .firstNotNullOfOrNull { directory ->
                runCatching { directory.resolve(name) }.getOrNull()?.takeIf(::isExecutableFile)
            }
            ?.normalize()
    }

    fun addParentToPath(path: Path, pathValue: String?): String {
        val parent = path.parent ?: return pathValue.orEmpty()
        val parentText = parent.toString()
        val directories = pathValue.orEmpty()
            .split(File.pathSeparatorChar)
            .filter(String::isNotBlank)
        // The original string is returned unchanged when the parent is already listed; otherwise
        // the parent is appended last with blanks dropped, e.g. "/usr/bin" and /opt/x/tool give
        // "/usr/bin:/opt/x/tool" on Unix.
        return if (parentText in directories) {
            pathValue.orEmpty()
        } else {
            (directories + parentText).joinToString(File.pathSeparator)
        }
    }

    private fun isExecutableFile(path: Path): Boolean =
        Files.isRegularFile(path) && Files.isExecutable(path)
}
