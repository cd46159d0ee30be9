package app.runner

import kotlinx.coroutines.CoroutineScope

internal class CollectOutputLambda(
    private val runModel: RunSession,
    private val collectorTarget: RunChain,
) {
    suspend fun collectOutput(scope: CoroutineScope) {
        // Reads from 0L and suspends until the output flow completes.
        runModel.store
            .follow(0L)
            .collect(OutputEventCollector(collectorTarget))
    }
}
