/*
 * Suspends until one deferred integer Result completes and returns it as is.
 */
package app.runner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AwaitRunLambda(private val deferred: Deferred<Result<Int>>) {
    suspend fun awaitRun(scope: CoroutineScope): Result<Int> = deferred.await()
}
