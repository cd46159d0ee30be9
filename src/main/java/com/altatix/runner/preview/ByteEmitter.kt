package com.altatix.runner.preview

import com.altatix.runner.preview.XcodeSwiftPreviewDriver.PagePublisher
import kotlinx.coroutines.flow.FlowCollector
import app.runner.PreviewServer

internal class ByteEmitter(
    private val publisher: PagePublisher,
    private val pageTitle: String,
    private val server: PreviewServer,
) : FlowCollector<ByteArray> {
    private var pending = true

    override suspend fun emit(value: ByteArray) {
        // Once per collection, the page is emitted with the latest meta error before these bytes
        // are forwarded.
        if (pending) {
            pending = false
            // A missing meta yields a null error.
            val error = server.meta.value?.error
            publisher.emitPage(pageTitle, false, error)
        }
        publisher.eventHandler(SwiftPreviewEvent.RawBytes(value))
    }
}
