package com.altatix.runner.process

import app.runner.GradleRunSupport
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

internal object GradleHandoff {
    // A launch carrying any of these flags is never handed off.
    private val KNOWN_FLAGS = setOf(
        "--help", "-h", "-?",
        "--version", "-v",
        "--stop",
        "--status",
        "--continuous", "-t",
        "--dry-run", "-m",
    )
    private val initScript by lazy { loadInitScript() }

    /**
     * Returns the single task name when the launch is a plain `exec` of a Gradle task executable.
     * A launch with one of the known flags, with no task or more than one, or with a non-`exec`
     * mode gives null.
     */
    fun findGradleTask(launch: RunLaunch): String? {
        if (launch.mode != "exec") return null
        val executable = launch.executable ?: return null
        val name = Path.of(executable).fileName?.toString() ?: return null
        if (name !in GradleRunSupport.GradleExecutableNames) return null

        val args = launch.args
        if (args.any { it in KNOWN_FLAGS }) return null

        // Operands are the arguments that neither start with '-' nor follow an option that takes
        // a value.
        val operands = args.filterIndexed { index, arg ->
            !arg.startsWith("-") && args.getOrNull(index - 1) !in GradleRunSupport.GradleValueOptions
        }
        // A single blank operand also gives null.
        return operands.singleOrNull()?.takeIf { it.isNotBlank() }
    }

    /** Writes the init script for [task] into a per-configuration directory and returns its files. */
    fun prepare(baseDir: Path, response: RunConfigurationResponse, task: String): HandoffFiles {
        // The directory name depends only on the configuration's root and id, so relaunching the
        // same configuration reuses one directory.
        val dir = Files.createDirectories(baseDir.resolve(hashDirName(response)))
        val handoff = HandoffFiles(
            script = dir.resolve("handoff.init.gradle"),
            spec = dir.resolve("launch.json"),
            argFile = dir.resolve("classpath.args"),
        )
        // Removes any spec left by an earlier run, so the spec path holds only what this launch
        // produces.
        Files.deleteIfExists(handoff.spec)

        val script = initScript
            .replace("@SPEC@", escapeGradle(handoff.spec.toString()))
            .replace("@TASK@", escapeGradle(task))
            .replace("@ROOT@", escapeGradle(Path.of(response.root).toString()))
        // Writes only when the content differs, so an unchanged script file is left untouched.
        if (!Files.isRegularFile(handoff.script) || Files.readString(handoff.script) != script) {
            Files.writeString(handoff.script, script)
        }
        return handoff
    }

    private fun hashDirName(response: RunConfigurationResponse): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${response.root}\u0000${response.id}".toByteArray())
        // SHA-256 gives 32 bytes, or 64 hex characters; only the first 24 are kept.
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    // Escapes backslashes first, then single quotes, for a single-quoted string in the init script.
    private fun escapeGradle(value: String): String = value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * Runs once, on the first prepare call; a missing resource fails there, not at startup.
     */
    private fun loadInitScript(): String = GradleHandoff::class.java
        .getResourceAsStream("gradle-handoff.init.gradle")
        ?.use { it.readAllBytes().toString(Charsets.UTF_8) }
        ?: error("gradle-handoff.init.gradle is missing from the app")
}
