/*
 * Asks simctl to terminate the given bundle on the given simulator device, using the driver's
 * process runner.
 */
package com.altatix.runner.preview

import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds

internal class TerminateAppCall(
    private val driver: XcodeSwiftPreviewDriver,
    private val deviceId: String,
    private val bundleId: String,
) {
    suspend fun run() {
        // Failures of the terminate call are deliberately ignored.
        runCatching {
            // A non-zero exit code is not treated as an error, and the call is allowed at most ten
            // seconds.
            driver.processes.run(
                ProcessSpec(
                    command = listOf("xcrun", "simctl", "terminate", deviceId, bundleId),
                    ignoreExitCode = true,
                ),
                timeout = 10.seconds,
            )
        }
    }
}
