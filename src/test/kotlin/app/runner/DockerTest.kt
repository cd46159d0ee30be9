/*
 * Tests Docker container discovery, log observation and Docker command running through RunManager,
 * DockerDiscoverer and DockerCommandRunner. The first three tests go through the stub docker
 * client, so each writes its rows with stub before calling the manager, and each closes its
 * manager in a finally block. The discovery tests instead hand DockerDiscoverer an in-memory
 * engine function that answers by subcommand. Expected failures are checked as RunFailure code and
 * message pairs.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.RunnerLimits
import com.altatix.runner.docker.DockerContainer
import com.altatix.runner.docker.DockerDiscovery
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

// Jobs go through stubs/docker (first on the tests' PATH), which reads the file Surefire names in DOCKER_STUB_DATA.
class DockerTest {
    /**
     * Shared by every test that stubs; stub overwrites the whole file, so earlier rows never carry
     * into a later call.
     */
    private val data = Path.of(System.getenv("DOCKER_STUB_DATA"))

    /**
     * Each row gets its own trailing newline; with no rows the file still exists but is empty,
     * which reads as an engine with no containers.
     */
    private fun stub(vararg rows: String) {
        Files.createDirectories(data.parent)
        Files.writeString(data, rows.joinToString("") { "$it\n" })
    }

    /**
     * Tab-separated, so row("follow", "30") becomes "follow\t30".
     */
    private fun row(vararg fields: String) = fields.joinToString("\t")

    /**
     * Nine fields: kind, id, name, image, running flag, service, working dir and two "-" fields.
     */
    private fun container(id: String, name: String, service: String, workingDir: String, running: String = "true") =
        row("container", id, name, "nginx:latest", running, service, workingDir, "-", "-")

    /**
     * Compares code and message as one pair, so a mismatch in either shows both in the failure.
     */
    private suspend fun fails(code: Int, message: String, block: suspend () -> Unit) {
        val e = assertFailsWith<RunFailure> { block() }
        assertEquals(code to message, e.code to e.message)
    }

    @Test
    fun `discoverDocker lists the folder's running containers`(@TempDir dir: Path) = runBlocking {
        // Resolves symlinks in the temp path so it matches the working dirs written into the rows.
        val ws = dir.toRealPath()
        val web = "a".repeat(64)
        // Only web is both running and in this folder: db sits in "/" and old-1 is stopped.
        stub(container(web, "web-1", "web", "$ws"), container("b".repeat(64), "db-1", "db", "/"),
            container("c".repeat(64), "old-1", "web", "$ws", running = "false"))
        val manager = RunManager.create(ws)
        try {
            assertEquals(DockerDiscovery(true, listOf(DockerContainer(web, "web-1", "nginx:latest", "web"))), manager.discoverDocker(ws))
            // An empty but present file means the engine answers with no containers.
            stub()
            assertEquals(DockerDiscovery(true, emptyList()), manager.discoverDocker(ws))
            Files.delete(data) // the client answers, the engine does not
            assertEquals(DockerDiscovery(false, emptyList()), manager.discoverDocker(ws))
        } finally {
            manager.close()
        }
    }

    @Test
    fun `findRun streams a linked container's logs as one live observer`(@TempDir dir: Path) = runBlocking {
        val ws = dir.toRealPath()
        val id = "d".repeat(64)
        stub(row("follow", "30"), container(id, "shop-web-1", "web", "$ws"),
            row("log", id, "stdout", "ready"), row("log", id, "stderr", "warn"))
        val manager = RunManager.create(ws)
        try {
            val run = manager.findRun(ws, id)
            assertEquals("Docker: web", run.name)
            // The suffix is a name-based UUID of the folder path, so the same container gives a
            // different configId in another folder.
            assertEquals("docker:$id:${UUID.nameUUIDFromBytes("$ws".toByteArray())}", run.configId)
            assertEquals(listOf("docker", "logs", "--follow", "--tail", "all", id), run.command)
            // Polls every 50 ms until both streams have text; the timeout makes a stalled stream
            // fail instead of hanging.
            val streams = withTimeout(20.seconds) {
                var seen: Map<String, String>
                do {
                    delay(50)
                    // Groups event texts by stream and concatenates them in order.
                    seen = manager.readOutput(run.id).events.groupBy({ it.stream }, { it.text }).mapValues { it.value.joinToString("") }
                } while (seen.size < 2)
                seen
            }
            assertEquals(mapOf("stdout" to "ready\n", "stderr" to "warn\n"), streams)
            // Asking again for the same container returns the existing run rather than a second
            // observer.
            assertEquals(run.id, manager.findRun(ws, id).id)
            fails(404, "That active Docker container is not linked to this folder.") { manager.findRun(ws, "e".repeat(64)) }
        } finally {
            manager.close()
        }
    }

    @Test
    fun `observers and apps are limited apart`(@TempDir dir: Path) = runBlocking {
        val ws = dir.toRealPath()
        val (api, db) = "1".repeat(64) to "2".repeat(64)
        stub(row("follow", "30"), container(api, "api-1", "-", "$ws"), container(db, "db-1", "-", "$ws"))
        // With one slot of each kind, the observer does not use up the app slot, so startRun
        // succeeds and only a second observer gets 429.
        val manager = RunManager.create(ws, limits = RunnerLimits(activeRuns = 1, dockerObservers = 1))
        try {
            // The service field is "-", so the name uses the container name.
            assertEquals("Docker: api-1", manager.findRun(ws, api).name)
            manager.startRun(ws, "app", RunConfigurationRequest("app", RunLaunch(executable = "sleep", args = listOf("30"))))
            fails(429, "Only 1 Docker log observers can run at once. Stop one first.") { manager.findRun(ws, db) }
        } finally {
            manager.close()
        }
    }

    // The seam: answers the endpoint, ps and inspect calls, and records them.
    private fun engine(endpoint: String = "unix:///var/run/docker.sock", ps: String? = "", inspect: String? = "[]",
                       calls: MutableList<String> = mutableListOf()): suspend (List<String>) -> String? = { argv ->
        calls += argv[1]
        when (argv[1]) { "context" -> "$endpoint\n"; "ps" -> ps; else -> inspect }
    }

    /**
     * Minimal inspect JSON; the name takes Docker's leading slash.
     */
    private fun inspected(id: String, name: String, labels: String = "", mounts: String = "", running: Boolean = true) =
        """{"Id":"$id","Name":"/$name","State":{"Running":$running},"Config":{"Image":"i","Labels":{$labels}},"Mounts":[$mounts]}"""

    @Test
    fun `a container is linked by compose working dir, compose file or bind mount under the real folder`(@TempDir dir: Path) = runBlocking {
        val ws = Files.createDirectories(dir.resolve("app/sub")).parent.toRealPath()
        // app2 shares the "app" prefix, so matching must compare whole path parts, and the sibling
        // container is left out.
        Files.createDirectory(dir.resolve("app2"))
        Files.writeString(ws.resolve("compose.yml"), "")
        // Containers that refer to the folder through this link still match, so their paths are
        // resolved before comparing.
        val alias = Files.createSymbolicLink(dir.resolve("alias"), ws)
        val wd = "com.docker.compose.project.working_dir"
        val all = listOf(
            inspected("777777777777", "web", """"$wd":"$ws""""),
            inspected("333333333333", "cfg", """"com.docker.compose.project.config_files":"/nowhere.yml, $ws/compose.yml""""),
            inspected("222222222222", "bind", mounts = """{"Type":"bind","Source":"$alias/sub"}"""),
            inspected("111111111111", "web", """"$wd":"$alias""""),
            inspected("444444444444", "vol", mounts = """{"Type":"volume","Source":"$ws"}"""),
            inspected("555555555555", "sibling", """"$wd":"$dir/app2""""),
            inspected("666666666666", "stopped", """"$wd":"$ws"""", running = false),
            inspected("888888888888", "gone", """"$wd":"$ws/missing""""),
        )
        // Characters 7 to 19 are the 12-character id after the seven-character {"Id":" prefix.
        val ids = all.map { it.substring(7, 19) }
        val found = DockerDiscoverer(null, engine(ps = ids.joinToString("\n"), inspect = "[${all.joinToString(",")}]")).discover(ws)
        // The result is sorted by name, then id. vol is a volume, not a bind, and sibling, stopped
        // and gone are also left out.
        assertEquals(listOf("bind" to "222222222222", "cfg" to "333333333333", "web" to "111111111111", "web" to "777777777777"),
            found.containers.map { it.name to it.id })
    }

    @Test
    fun `only a daemon on this machine is asked`(@TempDir ws: Path) = runBlocking {
        for (local in listOf("unix:///run/docker.sock", "npipe:////./pipe/docker_engine", "tcp://localhost:2375",
            "tcp://127.0.0.9:2375", "https://[::1]:2376")) {
            assertEquals(DockerDiscovery(true, emptyList()), DockerDiscoverer(null, engine(local)).discover(ws), local)
        }
        // Look-alike host names and ssh, even to localhost, are refused after only the context
        // call.
        for (remote in listOf("tcp://10.0.0.5:2375", "tcp://localhost.example.com:2375", "tcp://127.0.0.1.example.com:1", "ssh://localhost")) {
            val calls = mutableListOf<String>()
            assertEquals(DockerDiscovery(false, emptyList()), DockerDiscoverer(null, engine(remote, calls = calls)).discover(ws), remote)
            assertEquals(listOf("context"), calls)
        }
        val calls = mutableListOf<String>()
        // An explicit remote endpoint is refused before any docker command runs.
        assertEquals(DockerDiscovery(false, emptyList()), DockerDiscoverer("tcp://10.0.0.5:2375", engine(calls = calls)).discover(ws))
        assertEquals(emptyList<String>(), calls)
        assertEquals(true, DockerDiscoverer("unix:///run/docker.sock", engine()).discover(ws).available)
    }

    @Test
    fun `container details that cannot be read are refused`(@TempDir ws: Path) = runBlocking {
        fails(503, "Docker returned container details that could not be read.") {
            // Truncated inspect JSON is refused with 503 rather than treated as empty.
            DockerDiscoverer(null, engine(ps = "a".repeat(64), inspect = "[{\"Id\":")).discover(ws)
        }
    }

    @Test
    fun `docker commands that hang or flood are refused, failing ones are no answer`() = runBlocking {
        // Real processes run here; sleep 10 outlasts the four-second limit.
        fails(503, "Docker did not answer within four seconds.") { DockerCommandRunner.execute(listOf("sleep", "10")) }
        fails(503, "Docker's container inventory is too large to read safely.") {
            // 4194305 bytes is one past 4 MiB.
            DockerCommandRunner.execute(listOf("sh", "-c", "head -c 4194305 /dev/zero"))
        }
        // A non-zero exit gives null even after partial output, and so does a missing executable.
        assertNull(DockerCommandRunner.execute(listOf("sh", "-c", "echo partial; exit 1")))
        assertNull(DockerCommandRunner.execute(listOf("no-such-docker-client")))
    }
}
