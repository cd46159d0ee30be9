package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class RunManagerSmokeTest {
    @Test
    fun `a saved command runs to its end and keeps its output`(@TempDir dir: Path) = runBlocking {
        val manager = RunManager.create(dir)
        try {
            val saved = manager.saveConfiguration(
                dir,
                RunConfigurationRequest("hello", RunLaunch(executable = "sh", args = listOf("-c", "echo hi"))),
            )
            val started = manager.findRunById(saved.id)
            val run = withTimeout(30.seconds) {
                manager.runs.first { runs -> runs.any { it.id == started.id && it.finishedAt != null } }
            }.first { it.id == started.id }
            assertEquals("exited", run.state)
            assertEquals(0, run.exitCode)
            assertEquals("hi\n", manager.readOutput(run.id).events.joinToString("") { it.text })
        } finally {
            manager.close()
        }
    }
}
