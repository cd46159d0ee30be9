package app.runner

import java.nio.file.Files
import java.nio.file.Path

/** CPU ticks and resident memory of a process, read from `/proc`; nulls where that cannot be read. */
object ProcessStatsReader {
    class TaskStats(val cpuTicks: Long?, val residentBytes: Long?)

    private val ticksPerSecond: Long? by lazy {
        if (!Files.exists(Path.of("/proc/self/stat"))) return@lazy null
        runCatching {
            ProcessBuilder("getconf", "CLK_TCK").start().inputStream.bufferedReader().use { it.readLine().trim().toLong() }
        }.getOrNull() ?: 100L
    }

    /** USER_HZ, the unit of `/proc/<pid>/stat` CPU times; null without `/proc`. */
    fun clockTicksPerSecond(): Long? = ticksPerSecond

    fun readTask(pid: Long): TaskStats {
        val cpuTicks = runCatching {
            // The command name may hold spaces and parentheses, so fields are counted after its last ')':
            // index 0 is field 3, so utime (14) and stime (15) are 11 and 12.
            val fields = Files.readString(Path.of("/proc/$pid/stat")).substringAfterLast(')').trim().split(' ')
            fields[11].toLong() + fields[12].toLong()
        }.getOrNull()
        val residentBytes = runCatching {
            Files.readAllLines(Path.of("/proc/$pid/status"))
                .first { it.startsWith("VmRSS:") }
                .removePrefix("VmRSS:").trim().substringBefore(' ').toLong() * 1024
        }.getOrNull()
        return TaskStats(cpuTicks, residentBytes)
    }
}
