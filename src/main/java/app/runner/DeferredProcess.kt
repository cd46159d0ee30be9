package app.runner

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

/**
 * Wraps a build process and, once it exits successfully, starts the program via [startAction].
 * Output streams continue with the started program's output after the build's output ends.
 */
class DeferredProcess(
    private val delegate: RunningProcess,
    scope: CoroutineScope,
    private val startAction: suspend () -> RunningProcess?,
) : RunningProcess {
    override val pid: Long = delegate.pid
    private val stopped = AtomicBoolean(false)
    private val startFuture = CompletableFuture<RunningProcess?>()

    @Volatile
    private var startError: String? = null

    private val stdoutStream: InputStream = FallbackInputStream(delegate.stdout) { openStdout() }
    private val stderrStream: InputStream = FallbackInputStream(delegate.stderr) { openStderr() }

    init {
        scope.launch { startProcess() }
    }

    override val stdout: InputStream
        get() = stdoutStream

    override val stderr: InputStream
        get() = stderrStream

    override val childProcesses: List<ProcessHandle>
        get() = delegate.childProcesses + startFuture.getNow(null)?.childProcesses.orEmpty()

    override suspend fun waitForExit(): Int {
        val processExit = delegate.waitForExit()
        // With nothing started, the exit code is 1 if starting failed, otherwise the build's own
        // code. A build that exited 0 but was stopped therefore reports 0.
        val started = startFuture.await() ?: return if (startError != null) 1 else processExit
        return started.waitForExit()
    }

    override suspend fun awaitTermination(graceMs: Long, forceMs: Long): Boolean {
        stopped.set(true)
        val processStopped = delegate.awaitTermination(graceMs, forceMs)
        // Starting may still be in progress, so this wait is bounded by graceMs + forceMs. Null
        // here means a timeout or that nothing was started, and only the latter counts as stopped.
        val started = withTimeoutOrNull((graceMs + forceMs).toDuration(DurationUnit.MILLISECONDS)) { startFuture.await() }
            ?: return processStopped && startFuture.isDone
        val startedStopped = started.awaitTermination(graceMs, forceMs)
        return processStopped && startedStopped
    }

    override fun destroy() {
        // A start still pending is skipped, or its program stopped once started.
        stopped.set(true)
        // Once closed, reads return -1 instead of switching to the program's output.
        runCatching { stdout.close() }
        runCatching { stderr.close() }
        delegate.destroy()
        startFuture.getNow(null)?.destroy()
    }

    private suspend fun startProcess() {
        val processExit = try {
            delegate.waitForExit()
        } catch (e: CancellationException) {
            // Complete the future before rethrowing so that waitForExit and blocked stream readers
            // never wait forever.
            startFuture.complete(null)
            throw e
        } catch (_: Exception) {
            null
        }
        // A failed wait gives null here, so it is treated like a nonzero exit. Stopping also skips
        // the start.
        if (processExit != 0 || stopped.get()) {
            startFuture.complete(null)
            return
        }
        val started = try {
            // The result is ignored; this only gives the build up to 4 s to fully terminate before
            // the program starts.
            delegate.awaitTermination(graceMs = 2_000, forceMs = 2_000)
            startAction()
        } catch (e: CancellationException) {
            startFuture.complete(null)
            throw e
        } catch (e: Exception) {
            startError = "The build finished, but the program could not be started: ${e.message ?: e::class.simpleName}\n"
            null
        }
        startFuture.complete(started)
        // Stopped or destroyed while the start was in progress: the program does not outlive it.
        if (stopped.get()) started?.awaitTermination(graceMs = 2_000, forceMs = 2_000)
    }

    private fun awaitStarted(): RunningProcess? = try {
        startFuture.get()
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        throw InterruptedIOException("Stopped waiting for the program to start")
    } catch (_: ExecutionException) {
        null
    }

    private fun openStdout(): InputStream? = awaitStarted()?.stdout

    private fun openStderr(): InputStream? =
        awaitStarted()?.stderr ?: startError?.toByteArray(Charsets.UTF_8)?.let(::ByteArrayInputStream)
}
