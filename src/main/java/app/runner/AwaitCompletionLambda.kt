/*
 * Suspends a caller until a shared completion signal is completed elsewhere.
 */
package app.runner

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class AwaitCompletionLambda(private val completion: CompletableDeferred<Unit>) {
    suspend fun awaitCompletion(scope: CoroutineScope) = completion.await()
}
