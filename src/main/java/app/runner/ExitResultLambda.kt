/*
 * Maps any Result, success or failure, to one constant string.
 */
package app.runner

internal class ExitResultLambda {
    suspend fun runWithResult(result: Result<Int>): String = "exit"
}
