package com.altatix.runner

/**
 * Limits for one runner process.
 * Active runs are capped at 64, Docker observer parallelism at 128, and completed-run retention at 1000.
 */
data class RunnerLimits(
    val activeRuns: Int = 8,
    val dockerObservers: Int = 32,
    val completedRuns: Int = 50,
    val intakeBytes: Int = 1_048_576,
    val historyBytes: Int = 8_388_608,
    val totalHistoryBytes: Long = 64L * 1_048_576L,
    val historyEntries: Int = 4096,
    val graceMs: Long = 5_000,
    val forceMs: Long = 3_000,
    val drainMs: Long = 2_000,
    val buildTurnMs: Long = 300_000
) {
    init {
        require(activeRuns in 1..64 && dockerObservers in 1..128 && completedRuns in 1..1000)
        // Intake must fit one 4096-byte chunk; the total history budget can never be below one
        // run's history.
        require(intakeBytes >= CHUNK_BYTES && historyBytes >= 32 * 1024 && totalHistoryBytes >= historyBytes)
        // Any zero or negative timeout or entry count throws IllegalArgumentException.
        require(historyEntries > 0 && graceMs > 0 && forceMs > 0 && drainMs > 0 && buildTurnMs > 0)
    }

    companion object {
        /** Fixed read chunk size in bytes. */
        const val CHUNK_BYTES = 4096
    }
}
