package app.runner

import kotlinx.coroutines.CoroutineScope

internal class CollectStateLambda(
    private val source: RunningProcess,
    private val viewModel: RunSession,
) {
    suspend fun collectState(scope: CoroutineScope) {
        // A new monitor is built on every call and writes into viewModel.stats.
        ProcessMonitor(source).sampleUsage(viewModel.stats)
    }
}
