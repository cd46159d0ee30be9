/*
 * Returns its string input unchanged, as an identity step.
 */
package app.runner

internal class EchoStringLambda {
    suspend fun runWith(input: String): String = input
}
