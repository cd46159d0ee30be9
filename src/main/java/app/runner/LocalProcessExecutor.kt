/*
 * Starts local processes from a ProcessSpec and either collects stdout as one capped string (run)
 * or hands each output line to a callback as it arrives (runStreaming). Both start through start,
 * which closes the child's stdin at once, and wait inside withTimeoutOrKill, which kills the
 * process and its descendants when time runs out and then yields ProcessException.TimedOut. All
 * work runs on the IO dispatcher because reading pipes and waiting for exit block.
 */
package app.runner

import com.altatix.process.ProcessSpec
import com.altatix.runner.output.OutputFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.time.Duration

/** Runs programs on this machine; output past [maxOutputBytes] is counted, not kept. */
class LocalProcessExecutor(private val maxOutputBytes: Int = 16 * 1024 * 1024) : ProcessExecutor {

    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = withContext(Dispatchers.IO) {
        val process = start(spec)
        var dropped = 0L
        // Stdout is read while stderr is drained; a pipe left unread could fill its buffer and
        // stall the child.
        val result = withTimeoutOrKill(process, timeout) {
            val stdout = async {
                if (spec.captureStdout) readCapped(process.inputStream) { dropped += it } else ""
            }
            if (!spec.mergeErrorStream) launch { drain(process.errorStream) }
            val output = stdout.await()
            // waitFor follows the end of stdout; runInterruptible lets a timeout interrupt the
            // blocking wait.
            val code = runInterruptible { process.waitFor() }
            ProcessResult(code == 0, code, output, dropped)
        }
        result ?: throw ProcessException.TimedOut("${spec.command.firstOrNull()} did not finish within $timeout")
    }

    override suspend fun runStreaming(
        spec: ProcessSpec,
        timeout: Duration,
        onLine: suspend (OutputFragment) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        val process = start(spec)
        val code = withTimeoutOrKill(process, timeout) {
            // Unlimited capacity means the readers never wait on onLine, so a slow callback cannot
            // stall the child's pipes.
            val lines = Channel<OutputFragment>(Channel.UNLIMITED)
            val readers = buildList {
                add(launch { pumpLines(process.inputStream, "stdout", lines) })
                if (!spec.mergeErrorStream) add(launch { pumpLines(process.errorStream, "stderr", lines) })
            }
            // Closing the channel after both readers finish is what ends the for loop below.
            launch { readers.forEach { it.join() }; lines.close() }
            for (line in lines) onLine(line)
            runInterruptible { process.waitFor() }
        }
        code ?: throw ProcessException.TimedOut("${spec.command.firstOrNull()} did not finish within $timeout")
    }

    /** [block] within [timeout], else null; a timeout kills the process tree at once. */
    private suspend fun <T> withTimeoutOrKill(process: Process, timeout: Duration, block: suspend CoroutineScope.() -> T): T? =
        withTimeoutOrNull(timeout) {
            coroutineScope {
                try {
                    block()
                } catch (e: CancellationException) {
                    kill(process)
                    throw e
                }
            }
        }

    private fun start(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.mergeErrorStream)
        spec.cwd?.let { builder.directory(it.toFile()) }
        builder.environment().putAll(spec.env)
        return try {
            // Closing stdin lets a child that reads input see end of file instead of waiting.
            builder.start().also { it.outputStream.close() }
        } catch (e: IOException) {
            throw ProcessException.Failed("${spec.command.firstOrNull()} could not start: ${e.message}", e)
        }
    }

    private fun readCapped(input: InputStream, onDropped: (Long) -> Unit): String {
        val kept = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            val room = maxOutputBytes - kept.size()
            if (room > 0) kept.write(buffer, 0, minOf(room, n))
            // With a cap of 10, 8 bytes kept and 5 read, 2 bytes are written and 3 counted as
            // dropped; once full, whole reads are counted.
            if (n > room) onDropped((n - maxOf(room, 0)).toLong())
        }
        // Bytes are decoded once at the end, so a character split across two reads is joined
        // first.
        return kept.toString(Charsets.UTF_8)
    }

    private fun drain(input: InputStream) {
        input.use { it.transferTo(OutputStream.nullOutputStream()) }
    }

    private suspend fun pumpLines(input: InputStream, stream: String, lines: Channel<OutputFragment>) {
        // Lines reach the channel without their terminators, stamped with the time they were read
        // here.
        input.bufferedReader().useLines { seq ->
            for (line in seq) lines.send(OutputFragment(stream, System.currentTimeMillis(), line))
        }
    }

    private fun kill(process: Process) {
        // Descendants go first, so children started by a shell are not left running.
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
