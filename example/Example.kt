/*
 * Walks one command through the runner: a temporary home holding a workspace folder, a manager
 * over that home, a saved shell configuration, its streamed output and the wait for its finished
 * record.
 */
import app.runner.RunManager
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Saves a shell command in a temporary workspace, runs it, prints its output as it comes and how it ended. */
fun main() = runBlocking {
    val home = Files.createTempDirectory("runner-example")
    val workspace = Files.createDirectory(home.resolve("workspace"))
    // use closes the manager when the block ends, also when it throws.
    RunManager.create(home).use { manager ->
        val saved = manager.saveConfiguration(
            workspace,
            RunConfigurationRequest("greet", RunLaunch(mode = "shell", shell = "sh", command = "echo hello; sleep 0.2; echo done >&2")),
        )
        val run = manager.findRunById(saved.id)
        manager.followOutput(run.id).collect { page -> page.events.forEach { print("${it.stream}: ${it.text}") } }
        // The runs flow is watched until one list holds this run with finishedAt set, and the run
        // is taken from that same list, so the state and exit code printed are the final ones.
        val final = manager.runs.first { runs -> runs.any { it.id == run.id && it.finishedAt != null } }.first { it.id == run.id }
        println("${final.name}: ${final.state}, exit code ${final.exitCode}")
    }
}
