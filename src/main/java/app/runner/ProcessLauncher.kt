package app.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.process.ProgramInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Starts a configured run as a [RunningProcess]. Builds the [ProcessBuilder] (color env folded in,
 * working directory and the env transform applied) and resolves the executable before spawning.
 * The start runs interruptibly on [Dispatchers.IO].
 */
class ProcessLauncher(
    private val envTransform: (RunConfigurationResponse, Map<String, String>) -> Map<String, String> =
        { _, _ -> emptyMap() },
    private val locator: ExecutableResolver = ExecutableResolver(),
    private val installerLookup: (toolId: String) -> ProgramInstaller? = { null },
) : ProcessStarter {

    // Cancelling the caller interrupts the blocking start.
    override suspend fun startProcess(response: RunConfigurationResponse, scope: CoroutineScope): RunningProcess =
        runInterruptible(Dispatchers.IO) { launch(response, scope) }

    private fun launch(response: RunConfigurationResponse, scope: CoroutineScope): RunningProcess {
        val workingDir = RunConfigValidator.resolveWorkingDirectory(response)
        val command = RunConfigValidator.commandLine(response.definition).toMutableList()

        // Inherit the runner's environment and, unless NO_COLOR is set, add the standard color
        // signals that are not already set. The run definition's env and the transform's result
        // are applied on top.
        val env = HashMap(System.getenv())
        // An empty NO_COLOR counts as unset.
        if (env["NO_COLOR"].isNullOrEmpty()) {
            colorEnv.forEach { (key, value) -> env.putIfAbsent(key, value) }
        }
        // Tools decide whether to color from TERM, so give them a color-capable one when it is
        // missing or dumb.
        if (env["TERM"].isNullOrEmpty() || env["TERM"] == "dumb") env["TERM"] = "xterm-256color"
        // The definition's env overrides the color signals and TERM set above.
        env.putAll(response.definition.env)
        // The transform gets a copy, so it cannot change the merged map directly; its result
        // overrides every earlier entry, including the definition's env.
        env.putAll(envTransform(response, HashMap(env)))

        // Resolve the executable against the working directory and the merged PATH, then put its
        // folder on PATH.
        val path = locator.resolveExecutable(command[0], workingDir, env["PATH"])
            ?: throw missingProgramError(command[0])
        // Start the resolved path rather than the bare name, so the spawn does not search the
        // child's PATH again.
        command[0] = path.toString()
        env["PATH"] = locator.addParentToPath(path, env["PATH"])

        val processBuilder = ProcessBuilder(command)
            .directory(workingDir.toFile())
        // The builder starts with a copy of the runner's environment; clearing it first makes the
        // child see exactly the merged map.
        processBuilder.environment().clear()
        processBuilder.environment().putAll(env)
        val process = processBuilder.start()
        try {
            // Nothing is written to the process's stdin, so close it.
            process.outputStream.close()
            // From here the ProcessTree owns the process.
            return ProcessTree(process, scope)
        } catch (error: Throwable) {
            // A failed start must not leave the spawned process running.
            process.destroyForcibly()
            throw error
        }
    }

    // Error for an executable that could not be found, naming an installer for it when one is known.
    private fun missingProgramError(executable: String): RunFailure {
        // A failing lookup is treated like "no installer", so the caller still gets the
        // missing-program failure instead of the lookup's exception.
        val installer = runCatching { installerLookup(executable) }.getOrNull()
            ?: return RunFailure(
                400,
                "$executable was not found on this machine. Install it, or set the runner's PATH to " +
                    "the folder it is in.",
            )
        return RunFailure(
            400,
            "$executable is not installed. ${installer.name} provides it: install it here (it runs " +
                "${installer.install}), then run again.",
            errorCode = "PROGRAM_MISSING",
            missingToolId = installer.id,
            installerName = installer.name,
        )
    }

    private companion object {
        /** Standard color signals for tools launched without a developer terminal. */
        val colorEnv = mapOf(
            "FORCE_COLOR" to "1",
            "CLICOLOR_FORCE" to "1",
            "PY_COLORS" to "1",
            "CARGO_TERM_COLOR" to "always",
            "SPRING_OUTPUT_ANSI_ENABLED" to "ALWAYS",
            "COLORTERM" to "truecolor",
        )
    }
}
