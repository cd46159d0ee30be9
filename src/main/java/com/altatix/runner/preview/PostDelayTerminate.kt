/*
 * Terminates the app after an optional grace delay, unless the bundle lease gained an active
 * holder or moved to another generation in the meantime.
 */
package com.altatix.runner.preview

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class PostDelayTerminate(
    private val driver: XcodeSwiftPreviewDriver,
    private val lease: XcodeSwiftPreviewDriver.BundleLease,
    private val generation: Long,
    private val deviceId: String,
    private val bundleId: String,
) {
    suspend fun run() {
        val graceMs = driver.teardownGraceMs
        if (graceMs > 0) delay(graceMs)
        if (lease.active.get() > 0 || lease.generation.get() != generation) return
        // NonCancellable lets the terminate run to completion even if this coroutine is cancelled
        // after the checks pass.
        withContext(NonCancellable) {
            TerminateAppCall(driver, deviceId, bundleId).run()
        }
    }
}
