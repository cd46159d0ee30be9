package com.altatix.client.response

/** CPU and memory samples of a run's process tree. */
data class RunStats(
    val history: List<RunUsage> = emptyList(),
    val processes: List<RunProcessUsage> = emptyList(),
    val finished: Boolean = false,
)

data class RunUsage(val at: Long, val cpuPercent: Double?, val memoryBytes: Long?, val processCount: Int)

data class RunProcessUsage(
    val pid: Long,
    val startedAt: Long?,
    val name: String,
    val cpuPercent: Double?,
    val memoryBytes: Long?,
)
