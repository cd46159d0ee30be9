/*
 * Samples the child processes of a running process once a second and publishes CPU and memory
 * statistics to a state flow. Each pass reads per-process CPU time and resident memory. It turns
 * the change in CPU time since the previous pass into a percentage and appends an aggregate point
 * to a rolling history. The CPU times and timestamps carried between passes make each percentage
 * depend on the pass before it. The loop only ends when its coroutine is cancelled during the
 * delay.
 */
package app.runner

import com.altatix.client.response.RunProcessUsage
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunUsage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.file.Path

class ProcessMonitor(private val source: RunningProcess) {
    /**
     * CPU times in nanoseconds from the previous pass, keyed by handle; the map is replaced whole
     * each pass, so processes that have gone drop out.
     */
    private var lastCpuTimes: Map<ProcessHandle, Long> = emptyMap()
    private var lastSampleNanos = 0L
    private var lastSampleMillis = 0L

    suspend fun sampleUsage(flow: MutableStateFlow<RunStats>) {
        while (true) {
            val now = System.currentTimeMillis()
            val ticksPerSecond = ProcessStatsReader.clockTicksPerSecond()
            val sampleNanos = System.nanoTime()
            val currentCpu = mutableMapOf<ProcessHandle, Long>()
            val samples = source.childProcesses.mapNotNull { handle ->
                val info = handle.info()
                val startTime = info.startInstant().orElse(null)?.toEpochMilli()
                val stats = ProcessStatsReader.readTask(handle.pid())
                // Tick counts are converted to nanoseconds, e.g. 250 ticks at 100 per second give
                // 2,500,000,000; without a tick rate the JDK's total CPU duration is used instead.
                val cpuValue = if (ticksPerSecond != null) stats.cpuTicks?.let { it * 1_000_000_000L / ticksPerSecond } else info.totalCpuDuration().orElse(null)?.toNanos()
                val memory = stats.residentBytes

                // A process that died while being read is skipped, and because currentCpu is not
                // filled for it, it is also forgotten.
                if (!handle.isAlive) return@mapNotNull null

                // A process started since the last sample counts its CPU time from zero.
                val previousCpu = lastCpuTimes[handle] ?: if (startTime != null && startTime >= lastSampleMillis) 0L else null
                // Percentage of one core, e.g. 500 ms of CPU over a 1 s interval gives 50.0. The
                // result is null on the first pass, when the clock did not advance, or when the
                // counter went down.
                val cpuPercent = if (
                    lastSampleNanos != 0L &&
                    sampleNanos > lastSampleNanos &&
                    cpuValue != null &&
                    previousCpu != null &&
                    cpuValue >= previousCpu
                ) {
                    (cpuValue - previousCpu) * 100.0 / (sampleNanos - lastSampleNanos)
                } else {
                    null
                }
                cpuValue?.let { currentCpu[handle] = it }

                RunProcessUsage(
                    handle.pid(),
                    startTime,
                    info.command().map(::fileName).orElse("Process"),
                    cpuPercent,
                    memory,
                )
            }

            if (samples.isNotEmpty()) {
                // A total is null when any process lacks that value, so the history never shows a
                // partial sum.
                val aggregateCpu = samples
                    .takeIf { processes -> processes.all { it.cpuPercent != null } }
                    ?.sumOf { it.cpuPercent ?: 0.0 }
                val aggregateMemory = samples
                    .takeIf { processes -> processes.all { it.memoryBytes != null } }
                    ?.sumOf { it.memoryBytes ?: 0L }
                // Only the latest 60 points are kept, about one minute at this cadence; a pass
                // with no live children publishes nothing.
                val history = (flow.value.history + RunUsage(now, aggregateCpu, aggregateMemory, samples.size)).takeLast(60)
                // Highest CPU first, then highest memory, then lowest PID.
                val sortedProcesses = samples
                    .sortedWith(PidFallbackComparator(MemoryFallbackComparator(CpuComparator())))
                    .take(12)
                flow.value = RunStats(
                    history,
                    sortedProcesses,
                )
            }

            // The timestamps advance even when nothing was published, so the next interval is
            // always measured from this pass.
            lastCpuTimes = currentCpu
            lastSampleNanos = sampleNanos
            lastSampleMillis = now
            delay(1_000)
        }
    }

    private fun fileName(value: String): String = Path.of(value).fileName.toString()
}
