/*
 * Suspends until every deferred run response in a fixed list completes.
 */
package app.runner

import com.altatix.client.response.RunResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

internal class AwaitAllRunsLambda(private val runDeferreds: List<Deferred<RunResponse>>) {
    /**
     * Results keep list order; a failure aborts with that exception.
     */
    suspend fun awaitAll(scope: CoroutineScope): List<RunResponse> = runDeferreds.awaitAll()
}
