package app.runner

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.process.GradleHandoff
import com.altatix.runner.process.GradleLaunchSpec
import com.altatix.runner.process.HandoffFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Starts Runs through the wrapped [ProcessStarter], adding a Gradle handoff init-script when
 * the Run's Launch names a Gradle task.
 *
 * A Run without a Gradle task, or whose handoff files could not be prepared, is started as is.
 * Otherwise Gradle is started with `--init-script`, and a deferred launch reads the handoff spec,
 * then starts the described Java process directly.
 */
class HandoffLauncher(
    private val starter: ProcessStarter,
    private val handoffDir: Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-gradle-handoff"),
    private val registry: ProcessRegistry = ProcessRegistry.instance(),
) : ProcessStarter {

    override suspend fun startProcess(
        response: RunConfigurationResponse,
        scope: CoroutineScope,
    ): RunningProcess {
        val label = "Run · " + response.definition.name
        val task = GradleHandoff.findGradleTask(response.definition.launch)
        val handoff = if (task != null) {
            // If preparing the handoff throws, the Run is started unchanged, without the
            // init-script; a cancellation is passed on.
            runCatching {
                runInterruptible(Dispatchers.IO) {
                    GradleHandoff.prepare(handoffDir, response, task)
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        } else {
            null
        }

        if (handoff == null) {
            val process = starter.startProcess(response, scope)
            registry.register(process.pid, label)
            return process
        }

        // The init-script arguments go after the Run's own arguments.
        val withInitScript = response.copy(
            definition = response.definition.copy(
                launch = response.definition.launch.copy(
                    args = response.definition.launch.args +
                        listOf("--init-script", handoff.script.toString()),
                ),
            ),
        )

        val process = starter.startProcess(withInitScript, scope)
        // The Gradle process and the Java process it hands off to are registered under the same
        // label.
        registry.register(process.pid, label)
        // The follow-up launch uses the original Run, not the one with the init-script.
        return DeferredProcess(process, scope) {
            launchWithHandoff(response = response, handoff = handoff, scope = scope)
                ?.also { registry.register(it.pid, label) }
        }
    }

    private suspend fun launchWithHandoff(
        response: RunConfigurationResponse,
        handoff: HandoffFiles,
        scope: CoroutineScope,
    ): RunningProcess? {
        // A spec that can't be parsed gives null, so the deferred launch starts nothing.
        val spec = runInterruptible(Dispatchers.IO) { readSpec(handoff) } ?: return null
        val arguments = runInterruptible(Dispatchers.IO) { readArguments(spec, handoff) }
        // toRealPath throws when the directory does not exist.
        val root = runInterruptible(Dispatchers.IO) { resolveRoot(response) }
        val runDir = runInterruptible(Dispatchers.IO) { resolveWorkingDir(spec) }
        // Both paths are real paths, so symlinks don't affect relativize; a root of /work/app and
        // a run dir of /work/app/server give "server", and equal paths give an empty string, which
        // becomes ".". Entries from spec.environment are added after the Run's own env.
        return starter.startProcess(
            response.copy(
                definition = response.definition.copy(
                    launch = RunLaunch(
                        executable = spec.java,
                        args = arguments,
                    ),
                    cwd = root.relativize(runDir).toString().ifEmpty { "." },
                    env = response.definition.env + spec.environment,
                ),
            ),
            scope,
        )
    }

    private fun readSpec(handoff: HandoffFiles): GradleLaunchSpec? {
        val spec = GradleLaunchSpec.read(handoff.spec)
        // The spec file is deleted once parsed, so it can be read only once.
        Files.deleteIfExists(handoff.spec)
        return spec
    }

    private fun readArguments(spec: GradleLaunchSpec, handoff: HandoffFiles): List<String> =
        spec.arguments(handoff.argFile)

    private fun resolveRoot(response: RunConfigurationResponse): Path =
        Path.of(response.root).toRealPath()

    private fun resolveWorkingDir(spec: GradleLaunchSpec): Path =
        Path.of(spec.workingDir).toRealPath()
}
