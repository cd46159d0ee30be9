/*
 * Reads a running process's stdout and stderr on IO threads into a bounded channel, decodes each
 * stream as UTF-8, and hands batches of text fragments to the retainer. pump starts both readers,
 * then a collector that drains the channel until both readers have sent their final chunk and the
 * channel is closed. When the channel is full, readers drop bytes and report the count on the next
 * chunk that fits, so the collector records the gap. Read errors other than cancellation post a
 * short message that pollMessage returns. pump must run before cancelJobs, since jobs is set only
 * there.
 */
package app.runner

import com.altatix.runner.RunnerLimits
import com.altatix.runner.output.OutputFragment
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

class OutputPump(
    private val scope: CoroutineScope,
    private val sink: OutputRetainer,
    private val buffer: RunOutputBuffer,
    private val limits: RunnerLimits,
    private val clock: () -> Long,
) {
    /**
     * Capacity is counted in chunks: intake bytes divided by chunk size, so 65536 intake bytes
     * with 4096-byte chunks buffers 16 chunks.
     */
    private val chunks = Channel<OutputChunk>(limits.intakeBytes / RunnerLimits.CHUNK_BYTES)
    /**
     * Holds at most two messages; trySend silently drops any beyond that.
     */
    private val messages = Channel<String>(2)
    private lateinit var jobs: List<Job>

    fun pump(process: RunningProcess): Deferred<Unit> {
        jobs = listOf(
            readStream("stdout", process.stdout),
            readStream("stderr", process.stderr),
        )
        return scope.async {
            try {
                val collector = async { collectFragments() }
                jobs.joinAll()
                // Both readers have sent their final chunk before joinAll returns, so closing here
                // lets receiveCatching return null once the channel drains, which ends the
                // collector.
                chunks.close()
                collector.await()
            } finally {
                chunks.cancel()
                cancelJobs()
            }
        }
    }

    fun cancelJobs() { jobs.forEach { it.cancel() } }

    fun pollMessage(): String? = messages.tryReceive().getOrNull()

    private fun readStream(name: String, stream: InputStream) = scope.launch {
        // Bytes dropped since the last chunk that fit into the channel.
        var lost = 0L
        try {
            runInterruptible(Dispatchers.IO) {
                val bytes = ByteArray(RunnerLimits.CHUNK_BYTES)
                while (true) {
                    val read = stream.read(bytes)
                    if (read < 0) break
                    if (read == 0) continue
                    if (
                        chunks.trySend(
                            OutputChunk(name, bytes.copyOf(read), lost, clock()),
                        ).isSuccess
                    ) {
                        lost = 0
                    } else {
                        lost += read
                    }
                }
            }
        } catch (error: Exception) {
            if (error !is CancellationException) {
                messages.trySend("Could not finish reading $name.")
            }
        } finally {
            // The final chunk uses a suspending send that cannot be cancelled, so it always
            // arrives with the remaining drop count and lets the decoder flush.
            withContext(NonCancellable) {
                chunks.send(
                    OutputChunk(name, ByteArray(0), lost, clock(), isFinal = true),
                )
            }
        }
    }

    private suspend fun collectFragments() {
        val decoders = mapOf("stdout" to Utf8StreamDecoder(), "stderr" to Utf8StreamDecoder())
        var pending: OutputChunk? = null
        while (true) {
            val first = pending ?: chunks.receiveCatching().getOrNull() ?: return
            pending = null
            val batch = mutableListOf<OutputFragment>()
            var batchBytes = 0
            var chunk: OutputChunk? = first
            while (chunk != null) {
                val decoder = decoders.getValue(chunk.name)
                // A positive drop count marks a gap, so the decoder's unfinished byte sequence is
                // dropped and counted with it.
                if (chunk.dropped > 0) {
                    val lost = decoder.discardPending()
                    batch += OutputFragment(chunk.name, chunk.at, "", chunk.dropped + lost)
                    // A gap marker counts as a flat 128 bytes toward the batch size.
                    batchBytes += 128
                }
                val text = decoder.decode(chunk.data, chunk.isFinal)
                if (text.isNotEmpty()) {
                    val fragment = OutputFragment(chunk.name, chunk.at, text)
                    batch += fragment
                    batchBytes += fragment.bytes
                }
                chunk = chunks.tryReceive().getOrNull()
                // Stop the batch once it nears the history limit; the chunk just taken starts the next one.
                if (batchBytes >= limits.historyBytes.coerceAtMost(64 * 1024) - 12 * 1024) {
                    pending = chunk
                    chunk = null
                }
            }
            // The batch can be empty when its chunks decode to no text and carry no drops.
            sink.retainOutput(buffer, batch)
        }
    }

    private class OutputChunk(
        val name: String,
        val data: ByteArray,
        val dropped: Long,
        val at: Long,
        val isFinal: Boolean = false,
    )
}
