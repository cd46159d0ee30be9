/*
 * Returns one constant string label whatever Unit value it receives.
 */
package app.runner

internal class CaptureFailureLambda {
    suspend fun runAfterCapture(unit: Unit): String = "capture_failure"
}
