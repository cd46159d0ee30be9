/*
 * Feeds each value of the server's meta flow into a MetaCollector for this publisher and page
 * title, suspending while collection runs.
 */
package com.altatix.runner.preview

import com.altatix.runner.preview.XcodeSwiftPreviewDriver.PagePublisher
import app.runner.PreviewServer

internal class CollectMetaLoop(
    private val server: PreviewServer,
    private val publisher: PagePublisher,
    private val pageTitle: String,
) {
    suspend fun run() {
        server.meta.collect(MetaCollector(publisher, pageTitle))
    }
}
