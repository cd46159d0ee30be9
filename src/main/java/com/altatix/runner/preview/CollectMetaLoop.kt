package com.altatix.runner.preview

import com.altatix.runner.preview.XcodeSwiftPreviewDriver.PagePublisher
import kotlinx.coroutines.CoroutineScope
import app.runner.PreviewServer

internal class CollectMetaLoop(
    private val server: PreviewServer,
    private val publisher: PagePublisher,
    private val windowId: String,
) {
    suspend fun invokeTyped(scope: CoroutineScope) {
        // Runs until server.meta completes or this coroutine is cancelled.
        server.meta.collect(MetaCollector(publisher, windowId))
    }
}
