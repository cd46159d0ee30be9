package app.runner

internal class CollectStateLambda(
    private val process: RunningProcess,
    private val session: RunSession,
) {
    suspend fun collectState() {
        // A new monitor is built on every call and writes into session.stats.
        ProcessMonitor(process).sampleUsage(session.stats)
    }
}
