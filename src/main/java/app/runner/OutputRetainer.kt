/*
 * Keeps output buffers for runs by id and funnels every append and close through one channel, read
 * by a single coroutine launched in the given scope. Callers suspend until their request completes
 * or fails. Each append first works out the total bytes held by all runs. If that total would
 * exceed the global cap, it trims closed runs before open ones, and lower base offsets first.
 */
package app.runner

import com.altatix.runner.RunnerLimits
import com.altatix.runner.output.OutputFragment
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class OutputRetainer(scope: CoroutineScope, private val limits: RunnerLimits) {

    private class RunRequest(
        val run: RunOutputBuffer,
        val fragments: List<OutputFragment>?,
        val closes: Boolean,
        val done: CompletableDeferred<Unit>,
    )

    private val runs = ConcurrentHashMap<String, RunOutputBuffer>()
    /**
     * The capacity is limits.activeRuns, so send suspends once that many requests are waiting.
     */
    private val requests = Channel<RunRequest>(limits.activeRuns)

    init {
        scope.launch {
            for (request in requests) {
                val run = request.run
                try {
                    // The identity check skips requests for a run that was removed or replaced
                    // under the same id, but still completes done.
                    if (runs[run.runId] === run) {
                        if (!run.isClosed) {
                            request.fragments?.let { enforceHistoryLimit(run, it) }
                        }
                        if (request.closes) {
                            run.isClosed = true
                            run.log.close()
                        }
                    }
                    request.done.complete(Unit)
                } catch (failure: Throwable) {
                    request.done.completeExceptionally(failure)
                }
            }
        }
    }

    private fun enforceHistoryLimit(run: RunOutputBuffer, fragments: List<OutputFragment>) {
        val incoming = fragments.sumOf(OutputFragment::bytes)
        // These are per-buffer byte counts taken before any trimming, and the subtractions below
        // rely on them.
        val retainedBefore = runs.values.associateWithTo(LinkedHashMap()) { it.log.stats().bytes }
        val runBefore = retainedBefore[run] ?: 0L
        // For example, runBefore 900, incoming 300 and historyBytes 1000 give runAfter 1000 rather
        // than 1200.
        val runAfter = minOf(runBefore + incoming, limits.historyBytes.toLong())
        var total = retainedBefore.values.sum() - runBefore + runAfter
        runs.values.sortedWith(finishedFirst.thenBy(RunOutputBuffer::baseOffset)).forEach { candidate ->
            if (total <= limits.totalHistoryBytes) return@forEach
            // For the appending run, only the incoming bytes stay counted, because the append
            // happens after the trim.
            total -= if (candidate === run) runAfter - incoming else retainedBefore[candidate] ?: 0L
            candidate.log.trim()
        }
        run.droppedBytes += fragments.sumOf(OutputFragment::dropped)
        run.log.append(fragments, fragments.size, incoming)
    }

    fun createRun(id: String, offset: Long): RunOutputBuffer =
        RunOutputBuffer(id, offset, limits).also { runs[id] = it }

    fun removeRun(id: String) {
        runs.remove(id)?.let { run ->
            run.log.trim()
            run.log.close()
        }
    }

    /**
     * Throws RunFailure 404 when the id was never created or has since been removed.
     */
    fun requireRun(id: String): RunOutputBuffer = runs[id]
        ?: throw RunFailure(404, "That run's output is no longer retained.")

    suspend fun retainOutput(run: RunOutputBuffer, fragments: List<OutputFragment>) {
        if (fragments.isEmpty()) return
        val done = CompletableDeferred<Unit>()
        requests.send(RunRequest(run, fragments, closes = false, done))
        done.await()
    }

    suspend fun closeOutput(run: RunOutputBuffer) {
        val done = CompletableDeferred<Unit>()
        requests.send(RunRequest(run, fragments = null, closes = true, done))
        done.await()
    }
}
