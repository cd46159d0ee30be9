package app.runner

import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.runner.RunnerLimits
import com.altatix.runner.output.OutputFragment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/**
 * One run's retained output. [OutputRetainer] appends, anyone reads. Fragments are numbered from 0
 * in arrival order; trimmed and evicted ones keep their numbers. [baseOffset] orders runs for trimming.
 */
class RunOutputBuffer(val runId: String, val baseOffset: Long, private val limits: RunnerLimits) {
    @Volatile
    var isClosed = false

    @Volatile
    var droppedBytes = 0L

    val log = Log()

    val stats: RunOutputStats get() = log.stats()

    /** Up to [limit] bytes (in [OutputFragment.bytes]) from [offset], at least one event when any. */
    fun read(offset: Long, limit: Int): RunOutputResponse = log.read(offset, limit)

    /** The retained events, then new ones as they come, then a `closed` page, then the flow completes. */
    fun follow(offset: Long): Flow<RunOutputResponse> = flow {
        var next = offset
        while (true) {
            val seen = log.version.value
            val page = log.read(next, 256 * 1024)
            next = page.nextOffset
            when {
                page.events.isNotEmpty() -> emit(page.copy(closed = false))
                page.closed -> return@flow emit(page)
                else -> log.version.first { it != seen }
            }
        }
    }

    inner class Log {
        private val entries = ArrayDeque<OutputFragment>()
        private var first = 0L
        private var bytes = 0L
        private var closed = false

        /** Bumped on every change, to wake followers. */
        internal val version = MutableStateFlow(0L)

        fun append(fragments: List<OutputFragment>, count: Int, bytes: Int) = change {
            entries.addAll(fragments.take(count))
            this.bytes += bytes
            // The oldest go first while the run holds more than its history allows.
            while (entries.isNotEmpty() && (this.bytes > limits.historyBytes || entries.size > limits.historyEntries)) {
                this.bytes -= entries.removeFirst().bytes
                first++
            }
        }

        fun trim() = change {
            first += entries.size
            entries.clear()
            bytes = 0
        }

        fun close() = change { closed = true }

        fun stats(): RunOutputStats = synchronized(this) { RunOutputStats(bytes, droppedBytes, isClosed) }

        internal fun read(offset: Long, limit: Int): RunOutputResponse = synchronized(this) {
            val end = first + entries.size
            val start = offset.coerceIn(first, end)
            val events = mutableListOf<OutputFragment>()
            var size = 0L
            for (index in (start - first).toInt() until entries.size) {
                val fragment = entries[index]
                if (events.isNotEmpty() && size + fragment.bytes > limit) break
                events += fragment
                size += fragment.bytes
            }
            val nextOffset = start + events.size
            RunOutputResponse(events, start, nextOffset, closed && nextOffset == end)
        }

        private fun change(block: () -> Unit) {
            synchronized(this) { block() }
            version.update { it + 1 }
        }
    }
}
