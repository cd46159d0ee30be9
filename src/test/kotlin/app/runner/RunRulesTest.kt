/*
 * Checks the runner's rules end to end: the validator's refusals and command line, group
 * membership checks, the per-run output log with its paging and trimming, the shared output budget
 * across runs, stopping a program still starting when its owner is destroyed, streaming UTF-8
 * decoding and .env parsing. Refusals are compared as a code-and-message pair built by the refusal
 * helper, so a changed status or wording breaks the test. Tests that start coroutines own a Job
 * and cancel it in finally, so no work outlives the test.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.runner.RunnerLimits
import com.altatix.runner.output.OutputFragment
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class RunRulesTest {
    private fun exec(x: String? = "x") = RunLaunch(executable = x)
    private fun req(launch: RunLaunch = exec(), name: String = "n") = RunConfigurationRequest(name, launch)
    /**
     * Runs the block, requires it to throw RunFailure and returns its code paired with its
     * message, so one assertEquals checks both.
     */
    private fun refusal(block: () -> Unit) = assertFailsWith<RunFailure> { block() }.let { it.code to it.message }

    @Test
    fun `the validator refuses each kind of bad definition with its own message`() {
        // Each key is a definition with one fault, mapped to the message expected with status 400.
        // The size case uses 128 * 1024 + 1 = 131,073 characters, and the group cases probe both
        // ends of the 1–16 range with 0 and 17 members.
        val cases = mapOf(
            req(RunLaunch(executable = "x", command = "y")) to "Direct mode needs an executable and arguments only.",
            req(exec(null)) to "Direct mode needs an executable and arguments only.",
            req(RunLaunch(mode = "shell", shell = "sh")) to "Shell mode needs a shell and a command only.",
            req(RunLaunch(mode = "job")) to "Choose exec, shell or group launch mode.",
            req().copy(version = 2) to "Unsupported run configuration version: 2.",
            req().copy(cwd = "../up") to "The working directory must be relative to the workspace.",
            req().copy(cwd = "/abs") to "The working directory must be relative to the workspace.",
            req().copy(envFile = "../.env") to "The variables file must be a path inside the working directory.",
            req().copy(appUrl = "http://u:p@host/") to "The app URL must be an HTTP or HTTPS URL without credentials.",
            req().copy(appUrl = "ftp://host/") to "The app URL must be an HTTP or HTTPS URL without credentials.",
            req().copy(env = mapOf("A=B" to "1")) to "An environment variable name is empty or contains '='.",
            req().copy(toolchain = "Bad") to "Not a toolchain's id.",
            req(RunLaunch(executable = "a\u0000")) to "The run configuration is too large or contains a NUL character.",
            req(RunLaunch(executable = "x".repeat(128 * 1024 + 1))) to "The run configuration is too large or contains a NUL character.",
            req(RunLaunch(mode = "group", executable = "x", members = listOf("a"))) to "A group starts other runners; it has no command of its own.",
            req(RunLaunch(mode = "group")) to "A group needs 1–16 runners.",
            req(RunLaunch(mode = "group", members = (1..17).map { "m$it" })) to "A group needs 1–16 runners.",
            req(RunLaunch(mode = "group", members = listOf("a", "a"))) to "A group lists each runner once.",
        )
        for ((request, message) in cases) {
            // The request is passed as the failure text, so a mismatch names the case that broke.
            assertEquals(400 to message, refusal { RunConfigValidator.validateRequest(request) }, "$request")
        }
        val shell = req(RunLaunch(mode = "shell", shell = "bash", command = "echo"))
        // A shell definition that passes validation becomes shell, -c, command.
        assertEquals(listOf("bash", "-c", "echo"), RunConfigValidator.commandLine(RunConfigValidator.validateRequest(shell)))
    }

    @Test
    fun `a group lists existing runners of its own folder, never groups or itself`() {
        fun row(id: String, root: String = "/w", launch: RunLaunch = exec()) = RunConfigurationResponse(id, root, req(launch), 0, 0)
        // Rows are keyed by id so rows::get serves as the lookup the validator takes: a and g sit
        // under /w, b under /other.
        val rows = listOf(row("a"), row("b", root = "/other"), row("g", launch = RunLaunch(mode = "group", members = listOf("a"))))
            .associateBy { it.id }
        fun check(groupId: String?, vararg members: String) = refusal {
            RunConfigValidator.validateGroupMembers("/w", groupId, req(RunLaunch(mode = "group", members = members.toList())), rows::get)
        }
        assertEquals(400 to "A runner in this group no longer exists.", check(null, "a", "gone"))
        // The group being checked is itself called a and lists a, so listing itself draws the
        // groups message.
        assertEquals(400 to "A group contains runners, not groups.", check("a", "a"))
        assertEquals(400 to "A group's runners belong to the same folder as the group.", check(null, "a", "b"))
    }

    @Test
    fun `a run's output keeps its newest history, pages by size and numbers fragments from the start`() = runBlocking<Unit> {
        // The log keeps at most three fragments.
        val buffer = RunOutputBuffer("r", 0, RunnerLimits(historyEntries = 3))
        val fragments = (1..4).map { OutputFragment("stdout", 0, "line $it\n") }
        buffer.log.append(fragments, fragments.size, fragments.sumOf { it.bytes })
        val all = buffer.read(0, Int.MAX_VALUE)
        // Four fragments against a cap of three: fragment 0 is dropped, so reading from 0 starts
        // at offset 1 and ends before 4, with offsets still counted from the first fragment ever
        // appended.
        assertEquals(Triple(1L, 4L, listOf("line 2\n", "line 3\n", "line 4\n")), Triple(all.offset, all.nextOffset, all.events.map { it.text }))
        // All fragments here are the same size, so a limit one byte short of two fragments returns
        // only the one at offset 2.
        val page = buffer.read(2, fragments[0].bytes * 2 - 1)
        assertEquals(listOf("line 3\n"), page.events.map { it.text })
        buffer.log.trim()
        buffer.log.close()
        // After trimming and closing nothing is left to read, the offset has moved on to 4 rather
        // than resetting, and the read reports the log closed.
        assertEquals(Triple(4L, 0, true), buffer.read(0, 100).let { Triple(it.offset, it.events.size, it.closed) })
    }

    @Test
    fun `the shared output budget trims finished runs first`() = runBlocking<Unit> {
        val job = Job()
        // Per-run history is 32 KiB and all runs together share 48 KiB.
        val limits = RunnerLimits(historyBytes = 32 * 1024, totalHistoryBytes = 48 * 1024)
        val retainer = OutputRetainer(CoroutineScope(job + Dispatchers.Default), limits)
        try {
            val text = "x".repeat(10_000)
            // Runs are created in the order finished, live, newest, with 2, 0 and 1 passed as
            // createRun's second argument.
            val (finished, live, newest) = listOf(2L, 0L, 1L).map { retainer.createRun("run$it", it) }
            retainer.retainOutput(finished, listOf(OutputFragment("stdout", 0, text)))
            retainer.closeOutput(finished)
            retainer.retainOutput(live, listOf(OutputFragment("stdout", 0, text)))
            retainer.retainOutput(newest, listOf(OutputFragment("stdout", 0, text)))
            // Only the closed run gives up its output to the shared budget; the two open runs each
            // keep their one fragment.
            assertEquals(listOf(0, 1, 1), listOf(finished, live, newest).map { it.read(0, Int.MAX_VALUE).events.size })
        } finally {
            job.cancel()
        }
    }

    @Test
    fun `a program whose start is pending when its build is destroyed does not outlive it`(@TempDir dir: Path) = runBlocking<Unit> {
        val job = Job()
        val scope = CoroutineScope(job + Dispatchers.Default)
        suspend fun start(x: String, vararg args: String) =
            ProcessLauncher().startProcess(RunConfigurationResponse("c", dir.toString(), req(RunLaunch(executable = x, args = args.toList())), 0, 0), scope)
        try {
            val (starting, pending) = CompletableDeferred<Unit>() to CompletableDeferred<Unit>()
            val program = CompletableDeferred<RunningProcess>()
            // The first process runs true; the block, run later on scope, starts the real program
            // only after the test releases pending.
            val process = DeferredProcess(start("true"), scope) {
                starting.complete(Unit)
                pending.await()
                start("sleep", "60").also { program.complete(it) }
            }
            // Waits until the block is running and parked on pending, so destroy lands while the
            // start is still in progress.
            withTimeout(10.seconds) { starting.await() }
            process.destroy()
            pending.complete(Unit)
            // sleep 60 would take a minute, so an exit within ten seconds shows that the program
            // started after destroy was stopped.
            withTimeout(10.seconds) { program.await().waitForExit() }
        } finally {
            job.cancel()
        }
    }

    @Test
    fun `UTF-8 split across chunks decodes whole, and an unfinished tail is dropped or replaced`() {
        val text = "aé€😀z"
        val bytes = text.toByteArray()
        for (cut in 0..bytes.size) {
            val decoder = Utf8StreamDecoder()
            // Every cut point from 0 to 11 splits the 11 bytes (1 + 2 + 3 + 4 + 1), and the two
            // calls, the second marked final, must still give the whole text.
            val parts = decoder.decode(bytes.copyOfRange(0, cut), false) + decoder.decode(bytes.copyOfRange(cut, bytes.size), true)
            assertEquals(text, parts, "cut at $cut")
        }
        val decoder = Utf8StreamDecoder()
        // Five bytes are a, é and the first two of €, so only aé comes out and two bytes wait for
        // more input.
        assertEquals("aé", decoder.decode(bytes.copyOfRange(0, 5), false))
        // discardPending drops the two waiting bytes and returns their count, so the next chunk
        // decodes cleanly.
        assertEquals(2, decoder.discardPending())
        assertEquals("z", decoder.decode("z".toByteArray(), false))
        // Two leading bytes of € with the final flag set become a single replacement character.
        assertEquals("\uFFFD", Utf8StreamDecoder().decode(bytes.copyOfRange(3, 5), true))
    }

    @Test
    fun `env files read plain, exported and quoted values, and name a bad line`(@TempDir dir: Path) {
        val file = dir.resolve(".env")
        // Covers a comment, a blank line, an export prefix, spaces around name and value, a
        // single-quoted value and a double-quoted value with tab, quote and backslash escapes.
        Files.writeString(file, "# note\n\nexport A=1\nB = two words \nC='lit \\n'\nD=\"tab\\tq\\\" \\\\\"\n")
        // Only the double-quoted value has its escapes decoded; the single-quoted one keeps
        // backslash-n as written, and B loses its outer spaces.
        assertEquals(mapOf("A" to "1", "B" to "two words", "C" to "lit \\n", "D" to "tab\tq\" \\"), EnvFiles.parse(file))
        Files.writeString(file, "A=1\nnot a pair\n")
        assertEquals(400 to "The variables file $file has a bad line 2: expected NAME=value.", refusal { EnvFiles.parse(file) })
        Files.writeString(file, "A=\"open\n")
        // A double quote never closed before the end of input fails on the line where it opens.
        assertEquals(400 to "The variables file $file has a bad line 1: a quoted value is not closed.", refusal { EnvFiles.parse(file) })
    }
}
