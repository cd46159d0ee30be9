/*
 * Serializes Gradle runs that share a working directory and scans streamed run output for Gradle
 * task headers. buildKey turns an exec launch of a Gradle executable into a key, which is the
 * resolved working directory as a string. isBusy, acquire and release all work on that key, and
 * each key maps to one lazily created Mutex in a concurrent map, so acquire and release must be
 * paired per key. The companion picks colon-prefixed task paths out of argument lists and reads
 * output until a requested task's header line appears or the output closes.
 */
package app.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex

internal class GradleRunSupport {
    /**
     * Entries are never removed, so the map keeps one Mutex for every distinct key ever used.
     */
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    /** Returns null unless the configuration is an exec launch of a Gradle executable. */
    fun buildKey(configuration: RunConfigurationResponse): String? {
        val launch = configuration.definition.launch
        if (launch.mode != "exec") return null
        val executable = launch.executable ?: return null
        // Only the last path segment is compared, so "/opt/tools/gradle" matches; a root path has
        // no file name and yields null.
        val name = Path.of(executable).fileName?.toString() ?: return null
        if (name !in GradleExecutableNames) return null
        // Any exception while resolving the working directory yields a null key instead of
        // propagating.
        return runCatching { RunConfigValidator.resolveWorkingDirectory(configuration).toString() }.getOrNull()
    }

    /**
     * A key that was never acquired has no Mutex yet and reports false without creating one.
     */
    fun isBusy(key: String): Boolean = mutexes[key]?.isLocked == true

    suspend fun acquire(key: String) {
        mutexFor(key).lock()
    }

    /**
     * Mutex.unlock throws when the mutex is not locked, so call this only after acquire for the
     * same key.
     */
    fun release(key: String) {
        mutexFor(key).unlock()
    }

    /**
     * computeIfAbsent ensures concurrent first callers for a key share a single Mutex.
     */
    private fun mutexFor(key: String): Mutex = mutexes.computeIfAbsent(key) { createMutex(it) }

    private fun createMutex(key: String): Mutex = Mutex()

    companion object {
        val GradleExecutableNames = setOf("gradlew", "gradle", "gradlew.bat", "gradle.bat")
        val GradleValueOptions =
            setOf("-x", "--exclude-task", "-I", "--init-script", "-p", "--project-dir", "-c", "--settings-file", "-g", "--gradle-user-home")

        // Example: ["-x", ":test", ":build"] gives [":build"], because ":test" is the value of -x;
        // at index 0 the previous element is null, so it never counts as an option.
        fun gradleTasks(args: List<String>): List<String> = args.filterIndexed { index, name ->
            name.startsWith(":") && args.getOrNull(index - 1) !in GradleValueOptions
        }

        /**
         * Suspends until the output closes or, for non-empty [taskNames], until an output line
         * ends with the "> Task" header of one of them.
         */
        suspend fun awaitTaskHeader(responses: Flow<RunOutputResponse>, taskNames: List<String>) {
            if (taskNames.isEmpty()) {
                responses.takeWhile { !it.closed }.collect { }
                return
            }

            val taskHeaders = taskNames.map { "> Task $it" }
            val partials = HashMap<String, StringBuilder>()
            responses
                .takeWhile { response ->
                    if (response.closed) return@takeWhile false

                    var completedTaskLine = false
                    for (event in response.events) {
                        // Partial lines are kept per stream name, so interleaved stream fragments
                        // don't merge, and text without a line break carries over into later
                        // responses.
                        val partial = partials.getOrPut(event.stream) { StringBuilder() }
                        for (char in event.text) {
                            when (char) {
                                '\n', '\r' -> {
                                    val line = partial.toString()
                                    partial.setLength(0)
                                    // A line matches only when nothing but whitespace follows the
                                    // header: "> Task :app:build" matches, but "> Task :app:build
                                    // UP-TO-DATE" does not.
                                    if (taskHeaders.any { line.contains(it) && line.substringAfter(it).isBlank() }) {
                                        completedTaskLine = true
                                    }
                                }

                                else -> partial.append(char)
                            }
                        }
                        // After a match, the remaining events of this response are skipped and
                        // takeWhile returns false, which ends collection.
                        if (completedTaskLine) break
                    }

                    !completedTaskLine
                }.collect { }
        }
    }
}
