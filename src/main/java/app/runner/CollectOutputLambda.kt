/*
 * Feeds responses followed from a session's store into a run chain.
 */
package app.runner

internal class CollectOutputLambda(
    private val session: RunSession,
    private val chain: RunChain,
) {
    suspend fun collectOutput() {
        session.store
            .follow(0L)
            .collect(OutputEventCollector(chain))
    }
}
