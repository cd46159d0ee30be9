/*
 * Exercises RunManager end to end on a temporary workspace. It covers saving, listing, arranging
 * and deleting configurations and groups, and starting, stopping and restarting real processes. It
 * also covers environment merging, reading and following output, process statistics, listener
 * sessions, Gradle build queuing and shutdown. Each test gets a fresh manager on the real path of
 * the temporary folder and closes it afterwards; tests needing other RunnerLimits close it and
 * create another. Helpers build RunLaunch values, save or save-and-start a configuration, wait on
 * the runs flow for a run to finish, and check that a refused call throws RunFailure with an exact
 * code and message.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.runner.RunnerLimits
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CountDownLatch
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class RunManagerTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var ws: Path
    private lateinit var manager: RunManager

    @BeforeTest
    fun open() {
        // Several tests compare root and cwd strings with ws.toString(), so ws is the temporary
        // folder with symlinks resolved.
        ws = tmp.toRealPath()
        manager = RunManager.create(ws)
    }

    @AfterTest
    fun close() = manager.close()

    private fun exec(x: String, vararg a: String) = RunLaunch(executable = x, args = a.toList())
    private fun sh(command: String) = exec("sh", "-c", command)
    /**
     * A group launch holds only the member configuration ids, in the given order.
     */
    private fun group(vararg ids: String) = RunLaunch(mode = "group", members = ids.toList())
    /**
     * With id null this creates a configuration, while a given id updates that one. root defaults
     * to the workspace.
     */
    private suspend fun save(name: String, launch: RunLaunch, root: Path = ws, id: String? = null) =
        manager.saveConfiguration(root, RunConfigurationRequest(name, launch), id)
    /**
     * Saves a configuration and passes its id to findRunById, whose result the tests treat as a
     * started run of it.
     */
    private suspend fun start(name: String, launch: RunLaunch) = manager.findRunById(save(name, launch).id)
    private fun names(rows: List<RunConfigurationResponse>) = rows.map { it.definition.name }

    /**
     * Takes the first runs emission in which this run has finishedAt set, then returns that run.
     * If the run does not finish within 60 seconds, the timeout fails the test.
     */
    private suspend fun end(id: String): RunResponse = withTimeout(60.seconds) {
        manager.runs.first { runs -> runs.any { it.id == id && it.finishedAt != null } }.first { it.id == id }
    }

    /**
     * Joins the retained output events of a run. stream, such as "stdout" or "stderr", keeps one
     * stream only, and null keeps all.
     */
    private suspend fun text(id: String, stream: String? = null) =
        manager.readOutput(id).events.filter { stream == null || it.stream == stream }.joinToString("") { it.text }

    /**
     * Polls the whole output every 20 ms until part appears, failing after 30 seconds.
     */
    private suspend fun awaitText(id: String, part: String) = withTimeout(30.seconds) {
        while (part !in text(id)) delay(20)
    }

    /**
     * Being inline lets block call suspend functions from the runBlocking body. Code and message
     * are compared as one pair, so a mismatch shows both.
     */
    private inline fun refused(code: Int, message: String, block: () -> Unit) {
        val failure = assertFailsWith<RunFailure> { block() }
        assertEquals(code to message, failure.code to failure.message)
    }

    @Test
    fun `saving creates and updates configurations and groups, and refuses what breaks the rules`() = runBlocking<Unit> {
        val a = save("hello", sh("echo hi"))
        // A new configuration has createdAt equal to updatedAt and no position until it is
        // arranged.
        assertEquals(listOf(ws.toString(), a.updatedAt, null), listOf(a.root, a.createdAt, a.position))
        val b = save("b", exec("true"))
        // Arranging a alone gives it position 0, which the update below keeps.
        manager.findConfigurations(ws, listOf(a.id))
        // The pause makes the update's updatedAt strictly later than a's.
        delay(5)
        val updated = save("hello2", sh("echo ho"), id = a.id)
        // An update keeps the id, createdAt and position and replaces the definition.
        assertEquals(listOf(a.id, a.createdAt, 0, "hello2"), listOf(updated.id, updated.createdAt, updated.position, updated.definition.name))
        assertTrue(updated.updatedAt > a.updatedAt)
        val g = save("all", group(a.id, b.id))
        assertEquals(listOf(a.id, b.id), g.definition.launch.members)

        refused(404, "That run configuration is gone.") { save("x", exec("true"), id = "gone") }
        val other = Files.createDirectory(ws.resolve("other"))
        refused(409, "A configuration cannot move to another workspace.") { save("x", exec("true"), other, a.id) }
        // a is a member of g, so it cannot itself become a group.
        refused(400, "This runner is in a group, and a group contains runners, not groups.") { save("x", group(b.id), id = a.id) }
        refused(400, "A group contains runners, not groups.") { save("nested", group(g.id)) }
        refused(400, "Give the run a name of 1–120 characters.") { save("", exec("true")) }
    }

    @Test
    fun `configurations list per workspace or all, in position then creation order, and arrange`() = runBlocking<Unit> {
        val a = save("a", exec("true"))
        delay(5)
        val b = save("b", exec("true"))
        delay(5)
        val c = save("c", exec("true"), Files.createDirectory(ws.resolve("other")))
        assertEquals(listOf("a", "b"), names(manager.listConfigurations(ws)))
        // The repeated b.id counts once. The order given sets positions, so b gets 0 and a gets 1.
        val arranged = manager.findConfigurations(ws, listOf(b.id, a.id, b.id))
        assertEquals(listOf("b" to 0, "a" to 1), arranged.map { it.definition.name to it.position })
        manager.findConfigurations(ws, listOf(a.id))
        // Listing with null covers every workspace, so c in the other folder is included.
        assertEquals(listOf("a", "b", "c"), names(manager.listConfigurations(null)))
        // c belongs to another workspace and cannot be arranged under ws.
        refused(400, "Only this folder's runners can be arranged here.") { manager.findConfigurations(ws, listOf(c.id)) }
        refused(400, "The workspace root does not exist.") { manager.listConfigurations(ws.resolve("gone")) }
    }

    @Test
    fun `deleting a runner removes it from its groups and deletes the groups it empties`() = runBlocking<Unit> {
        val a = save("a", exec("true"))
        val b = save("b", exec("true"))
        save("ab", group(a.id, b.id))
        save("only-a", group(a.id))
        // closeRun with a configuration id deletes that configuration, and an unknown id passes
        // without a failure.
        manager.closeRun(a.id)
        manager.closeRun("unknown")
        val rows = manager.listConfigurations(ws)
        // only-a lost its single member and is gone, while ab keeps b alone.
        assertEquals(listOf("b", "ab"), names(rows))
        assertEquals(listOf(b.id), rows[1].definition.launch.members)
    }

    @Test
    fun `startRun runs a definition under the caller's id, and a live run for that id wins`() = runBlocking<Unit> {
        val run = manager.startRun(ws, "adhoc-1", RunConfigurationRequest("tmp", sh("echo x; sleep 60")))
        // The run records the caller's id as configId and runs in the workspace root.
        assertEquals(listOf("adhoc-1", ws.toString()), listOf(run.configId, run.cwd))
        // A second start under a live id returns the running run and ignores the new definition.
        assertEquals(run.id, manager.startRun(ws, "adhoc-1", RunConfigurationRequest("tmp", exec("true"))).id)
        awaitText(run.id, "x\n")
        // The run sleeps for 60 seconds, so it ends only through this cancel.
        assertEquals("stopped", manager.cancelRun(run.id).state)
        refused(400, "A group has no run of its own.") { manager.startRun(ws, "adhoc-2", RunConfigurationRequest("g", group("x"))) }
    }

    @Test
    fun `a run ends failed with its exit code, keeps each stream, and a launch that cannot start is launch_failed`() = runBlocking<Unit> {
        // exit 3 ends the run failed with stop reason exit, keeping code 3.
        val failed = end(start("f", sh("echo out; echo oops >&2; exit 3")).id)
        assertEquals(listOf("failed", 3, "exit"), listOf(failed.state, failed.exitCode, failed.stopReason))
        assertEquals("out\n" to "oops\n", text(failed.id, "stdout") to text(failed.id, "stderr"))
        // A missing executable ends as launch_failed, with a message telling how to install it or
        // fix PATH.
        val missing = end(start("n", exec("nosuch-prog")).id)
        assertEquals(
            listOf("launch_failed", "launch", "nosuch-prog was not found on this machine. Install it, or set the runner's PATH to the folder it is in."),
            listOf(missing.state, missing.stopReason, missing.message),
        )
        // cwd is resolved against the workspace, where no missing folder exists.
        val noCwd = manager.saveConfiguration(ws, RunConfigurationRequest("c", exec("true"), cwd = "missing"))
        val cwdRun = end(manager.findRunById(noCwd.id).id)
        assertEquals("launch_failed" to "The run's working directory does not exist.", cwdRun.state to cwdRun.message)
        refused(404, "That run configuration is gone.") { manager.findRunById("gone") }
    }

    @Test
    fun `a group starts its runners all or nothing against the limit`() = runBlocking<Unit> {
        manager.close()
        // At most two runs may be active at once.
        manager = RunManager.create(ws, limits = RunnerLimits(activeRuns = 2))
        val a = save("a", exec("sleep", "60"))
        val b = save("b", exec("sleep", "60"))
        val c = save("c", exec("sleep", "60"))
        val g = save("g", group(a.id, b.id))
        refused(400, "A group has no run of its own. Start it to start its runners.") { manager.findRunById(g.id) }
        refused(400, "Choose at least one runner to start.") { manager.findRunsByIds(emptyList()) }
        // c now takes one of the two slots.
        manager.findRunById(c.id)
        // The group needs two slots while one is free, so neither member starts, as the run count
        // below confirms.
        refused(429, "2 apps can run at once and 1 are running. Stop 1 first.") { manager.findRunsByIds(listOf(g.id)) }
        assertEquals(1, manager.runs.value.size)
        // findRunsFor stops the runs of a configuration, as the last line shows for the group, and
        // this frees c's slot.
        manager.findRunsFor(c.id)
        assertEquals(listOf("a", "b"), manager.findRunsByIds(listOf(g.id)).map { it.name })
        assertEquals(listOf("stopped", "stopped"), manager.findRunsFor(g.id).map { it.state })
    }

    @Test
    fun `stopping a run ends it stopped by the user with its process tree gone, and repeated stops share one result`() = runBlocking<Unit> {
        // exec replaces the shell with sleep 61, whose child is the background sleep 60. The run's
        // process therefore has a child to be killed with it.
        val run = start("tree", sh("sleep 60 & exec sleep 61"))
        // Waits until the run reports a pid whose process has at least one child.
        val root = withTimeout(10.seconds) {
            var handle = ProcessHandle.of(manager.getRun(run.id).pid ?: -1).orElse(null)
            while (handle == null || handle.children().count() < 1) {
                delay(20)
                handle = ProcessHandle.of(manager.getRun(run.id).pid ?: -1).orElse(null)
            }
            handle
        }
        // The tree is captured before the stop, since killed processes can no longer be listed as
        // descendants.
        val tree = root.descendants().toList() + root
        // The stop by configuration and the stop by run id overlap.
        val byConfig = async { manager.findRunsFor(run.configId).single() }
        val byRun = manager.cancelRun(run.id)
        assertEquals(byRun, byConfig.await())
        // 143 is 128 plus SIGTERM's signal number 15, the usual exit code of a process ended by
        // SIGTERM.
        assertEquals(listOf("stopped", 143, "user"), listOf(byRun.state, byRun.exitCode, byRun.stopReason))
        assertTrue(tree.none { it.isAlive })
        refused(404, "That run is no longer retained.") { manager.cancelRun("gone") }
    }

    @Test
    fun `restart stops the old run and starts the latest definition, unless a newer run owns it`() = runBlocking<Unit> {
        val x = save("x", exec("sleep", "60"))
        val first = manager.findRunById(x.id)
        save("x", exec("sleep", "61"), id = x.id)
        val second = manager.restartRun(first.id)
        // Restarting stops first with stop reason restart.
        assertEquals(listOf("stopped", "restart"), manager.getRun(first.id).let { listOf(it.state, it.stopReason) })
        // The new run uses the definition saved after first began.
        assertEquals(listOf("sleep", "61"), second.command)
        manager.cancelRun(second.id)
        val third = manager.findRunById(x.id)
        // third started after second, so restarting second is refused.
        refused(409, "A newer run already owns this configuration. Restart that run instead.") { manager.restartRun(second.id) }
        manager.cancelRun(third.id)
    }

    @Test
    fun `a profile merges path and option variables and is refused while the runner is busy`() = runBlocking<Unit> {
        val env = mapOf("PYTHONPATH" to "/b", "JAVA_TOOL_OPTIONS" to "-Da=1")
        val x = manager.saveConfiguration(ws, RunConfigurationRequest("p", sh("echo \"\$PYTHONPATH|\$JAVA_TOOL_OPTIONS\"; sleep 60"), env = env))
        // The profile's values come first for PYTHONPATH, joined with the platform path separator,
        // so the result is "/a:/b" on Unix. JAVA_TOOL_OPTIONS keeps the definition's options first
        // and joins with a space.
        val run = manager.runWithEnvironment(x.id, mapOf("PYTHONPATH" to "/a", "JAVA_TOOL_OPTIONS" to "-Db=2"))
        awaitText(run.id, "\n")
        assertEquals("/a${File.pathSeparator}/b|-Da=1 -Db=2\n", text(run.id))
        // The first profile run is still sleeping, so a second profile is refused until it stops.
        refused(409, "Stop this runner before starting a profile.") { manager.runWithEnvironment(x.id, emptyMap()) }
        manager.cancelRun(run.id)
        refused(404, "That runner is gone.") { manager.runWithEnvironment("gone", emptyMap()) }
        refused(400, "Choose one command, not a group.") { manager.runWithEnvironment(save("g", group(x.id)).id, emptyMap()) }
    }

    @Test
    fun `the env file gives way to the definition's env, which gives way to the profile's`() = runBlocking<Unit> {
        Files.writeString(ws.resolve(".env"), "A=file\nB=file\nC=file\n")
        // A comes only from the file, B is overridden by the definition, and C by both the
        // definition and the profile.
        val request = RunConfigurationRequest("e", sh("echo \$A \$B \$C"), env = mapOf("B" to "def", "C" to "def"), envFile = ".env")
        val run = manager.runWithEnvironment(manager.saveConfiguration(ws, request).id, mapOf("C" to "profile"))
        end(run.id)
        assertEquals("file def profile\n", text(run.id))
    }

    @Test
    fun `runs are listed newest first and only the latest finished ones are kept`() = runBlocking<Unit> {
        manager.close()
        // Only one finished run is kept.
        manager = RunManager.create(ws, limits = RunnerLimits(completedRuns = 1))
        val x = save("x", exec("true"))
        val oldest = end(manager.findRunById(x.id).id)
        // This second finished run pushes out oldest.
        val done = end(manager.findRunById(x.id).id)
        val live = start("y", exec("sleep", "60"))
        // The live run lists first, being newest, ahead of the one kept finished run.
        assertEquals(listOf(live.id, done.id), manager.runs.value.map { it.id })
        assertEquals(listOf(done.id), manager.listRuns(x.id).map { it.id })
        assertEquals("exited", manager.getRun(done.id).state)
        refused(404, "That run is no longer retained.") { manager.getRun(oldest.id) }
        refused(404, "That run's output is no longer retained.") { manager.readOutput(oldest.id) }
        manager.cancelRun(live.id)
    }

    @Test
    fun `output is read in pages, followed to its closed end, and counted`() = runBlocking<Unit> {
        // The pause between the two lines makes following see output before and after it.
        val run = start("o", sh("echo a; sleep 0.3; echo b"))
        // toList returns only once following reaches the closed end of the output.
        val pages = manager.followOutput(run.id).toList()
        assertTrue(pages.last().closed && pages.dropLast(1).none { it.closed })
        assertEquals("a\nb\n", pages.flatMap { it.events }.joinToString("") { it.text })
        // Offset 0 with limit 1 gives the first event only, and nextOffset continues right after
        // it.
        val first = manager.readOutput(run.id, 0, 1)
        assertEquals(listOf("a\n"), first.events.map { it.text })
        assertEquals(listOf("b\n"), manager.readOutput(run.id, first.nextOffset).events.map { it.text })
        val stats = manager.getOutputStats(run.id)
        assertTrue(stats.closed && stats.bytes > 0 && stats.dropped == 0L)
    }

    @Test
    fun `acknowledge adds output and progress ends the run with its code`() = runBlocking<Unit> {
        val run = start("p", exec("sleep", "60"))
        // acknowledge adds text to the run's stdout, though the process printed nothing.
        manager.acknowledge(run.id, "stdout", "note\n")
        // Progress with code 0 ends the run as exited with code 0 while sleep would still run.
        manager.onProgress(run.id, 0)
        assertEquals(listOf("exited", 0), end(run.id).let { listOf(it.state, it.exitCode) })
        assertEquals("note\n", text(run.id))
    }

    @Test
    fun `stats show a busy loop's CPU and processes, busiest first, then finish`() = runBlocking<Unit> {
        // The busy loop runs in the shell itself beside a background sleep, giving exactly two
        // processes.
        val run = start("cpu", sh("sleep 60 & while :; do :; done"))
        val stats = manager.watchStats(run.id)
        // Waits for both processes and a CPU sample; the first sample can have none.
        val busy = withTimeout(10.seconds) { stats.first { it.processes.size == 2 && it.history.last().cpuPercent != null } }
        // A loaded machine gives the loop less than a core; wrong units would be off by orders of magnitude.
        assertTrue(busy.history.last().cpuPercent!! in 5.0..200.0, "${busy.history}")
        // The run's CPU is the sum of its processes' CPU.
        assertEquals(busy.processes.sumOf { it.cpuPercent!! }, busy.history.last().cpuPercent)
        // The busy shell is the run's own pid and is listed first.
        assertEquals(manager.getRun(run.id).pid, busy.processes.first().pid)
        assertTrue(busy.processes.all { (it.memoryBytes ?: 0) > 0 })
        manager.cancelRun(run.id)
        // Cancelling marks the stats flow finished.
        assertTrue(stats.value.finished)
    }

    @Test
    fun `a listener's session sees the definition, each output chunk, the stop and the final run`() = runBlocking<Unit> {
        val seen = mutableListOf<String>()
        val reports = mutableListOf<Pair<String, String>>()
        val stopped = CompletableDeferred<Unit>()
        val finals = mutableListOf<RunResponse>()
        val silentRuns = mutableListOf<String>()
        // This factory records each configuration it sees and returns a session that collects
        // reports and final runs.
        manager.attachListener(RunSessionFactory { config, _ ->
            synchronized(seen) { seen += config.definition.name }
            object : RunListenerSession {
                override fun getDefinition() = config.definition
                override fun handleResponse(response: RunResponse) { synchronized(finals) { finals += response } }
                override fun report(stream: String, text: String) { synchronized(reports) { reports += stream to text } }
                override suspend fun finishAsync() { stopped.complete(Unit) }
            }
        })
        // The silent factory returns no session and records only the configuration ids it was
        // asked about.
        manager.attachListener(object : RunSessionFactory {
            override fun createSession(configuration: RunConfigurationResponse, run: RunResponse) = null.also { silentRuns += configuration.id }
            override fun isSilent() = true
        })
        // The ad hoc run is recorded in seen but not by the silent factory, as the final checks
        // show.
        end(manager.startRun(ws, "adhoc", RunConfigurationRequest("adhoc", exec("true"))).id)
        val saved = save("saved", sh("echo one; sleep 60"))
        val run = manager.findRunById(saved.id)
        // Waits until the session has received the stdout chunk.
        withTimeout(10.seconds) { while (synchronized(reports) { ("stdout" to "one\n") !in reports }) delay(20) }
        manager.cancelRun(run.id)
        // finishAsync has completed by the time cancelRun returns.
        assertTrue(stopped.isCompleted)
        // The final run may reach handleResponse after the cancel returns, so it is polled for.
        val last = withTimeout(10.seconds) {
            while (synchronized(finals) { finals.none { it.id == run.id } }) delay(20)
            finals.first { it.id == run.id }
        }
        assertEquals("stopped", last.state)
        assertEquals(listOf("adhoc", "saved"), seen)
        assertEquals(listOf(saved.id), silentRuns)
    }

    @Test
    fun `gradle runs in one folder wait for each other's build, and a stop while waiting starts nothing`() = runBlocking<Unit> {
        val gradlew = Files.writeString(ws.resolve("gradlew"), "#!/bin/sh\necho start\nsleep 2\necho '> Task :app:run'\nsleep 60\n")
        Files.setPosixFilePermissions(gradlew, PosixFilePermissions.fromString("rwxr-xr-x"))
        val first = start("a", exec("./gradlew", ":app:run"))
        awaitText(first.id, "start")
        // The first run is still building, so b waits in the same folder.
        val second = start("b", exec("./gradlew", ":app:run"))
        awaitText(second.id, "Waiting")
        val third = start("c", exec("./gradlew", ":app:run"))
        awaitText(third.id, "Waiting")
        // A run cancelled while waiting never got a process, so its pid is null.
        val cancelled = manager.cancelRun(third.id)
        assertEquals(listOf("stopped", null), listOf(cancelled.state, cancelled.pid))
        awaitText(second.id, "> Task")
        assertEquals(
            "Waiting for the other Gradle build in this folder to finish building\u2026\nstart\n> Task :app:run\n",
            text(second.id),
        )
        val taskLine = manager.readOutput(first.id).events.first { "> Task" in it.text }.at
        assertTrue(manager.readOutput(second.id).events.first { it.text == "start\n" }.at >= taskLine)
        // The cancelled third run never launched its script.
        assertTrue("start" !in text(third.id))
        manager.cancelRun(first.id)
        manager.cancelRun(second.id)
    }

    @Test
    fun `a gradle run hands its program to the runner, whose output and exit code are the run's`() = runBlocking<Unit> {
        // Runs only where a gradle executable is found on PATH.
        assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "gradle").canExecute() })
        Files.writeString(ws.resolve("build.gradle"), "apply plugin: 'application'\nmainClassName = 'demo.Main'\nrun { args 'x', 'y' }\n")
        val src = Files.createDirectories(ws.resolve("src/main/java/demo"))
        Files.writeString(
            src.resolve("Main.java"),
            "package demo;\npublic class Main { public static void main(String[] a) { System.out.println(\"hello \" + String.join(\",\", a)); System.exit(3); } }\n",
        )
        val run = end(start("g", exec("gradle", "--offline", "--no-daemon", "-q", "run")).id)
        // System.exit(3) in the program ends the run failed with code 3. The output text is
        // printed if the check fails.
        assertEquals(listOf("failed", 3), listOf(run.state, run.exitCode), text(run.id))
        assertTrue("hello x,y\n" in text(run.id, "stdout"), text(run.id))
    }

    @Test
    fun `shutdown stops live runs and closes the store, and a new manager on the folder sees the rows`() = runBlocking<Unit> {
        val saved = save("s", exec("sleep", "60"))
        val run = manager.findRunById(saved.id)
        // Waits until s is running, so the shutdown has a live run to stop.
        manager.runs.first { runs -> runs.any { it.id == run.id && it.state == "running" } }
        // A run still planning when the shutdown begins ends as a failed launch.
        val planning = CountDownLatch(1)
        val resume = CountDownLatch(1)
        // isSilent counts planning down, then blocks until resume, holding the late run in
        // planning while the shutdown starts.
        manager.attachListener(object : RunSessionFactory {
            override fun createSession(configuration: RunConfigurationResponse, run: RunResponse) = null
            override fun isSilent() = true.also { planning.countDown(); resume.await() }
        })
        val late = manager.findRunById(save("t", exec("true")).id)
        // The late run is now stuck in planning.
        planning.await()
        val stopping = async { manager.shutdown() }
        // The shutdown marks the planning run stopping before it resumes.
        manager.runs.first { runs -> runs.any { it.id == late.id && it.state == "stopping" } }
        resume.countDown()
        stopping.await()
        // The run that was still planning ends as a failed launch, not as stopped.
        assertEquals("launch_failed", manager.runs.value.first { it.id == late.id }.state)
        val last = manager.runs.value.first { it.id == run.id }
        assertEquals("stopped" to "shutdown", last.state to last.stopReason)
        // Once shut down, the manager refuses even reads.
        refused(409, "The runner is closed.") { manager.getRun(run.id) }
        manager = RunManager.create(ws)
        // A new manager on the same folder lists both saved configurations, including the one the
        // late run was started from.
        assertEquals(listOf(saved.id, late.configId), manager.listConfigurations(ws).map { it.id })
    }
}
