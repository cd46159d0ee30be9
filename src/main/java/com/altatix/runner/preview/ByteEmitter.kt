package com.altatix.runner.preview

import com.altatix.runner.preview.XcodeSwiftPreviewDriver.PagePublisher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import app.runner.PreviewServer

internal class ByteEmitter(
    private val pending: Ref.BooleanRef,
    private val publisher: PagePublisher,
    private val windowId: String,
    private val server: PreviewServer,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // Once per pending flag, the page is emitted with the latest meta error before these bytes
        // are forwarded.
        if (pending.element) {
            pending.element = false
            // A missing meta yields a null error.
            val error = server.meta.value?.error
            publisher.emitPage(windowId, false, error)
        }
        publisher.eventHandler(SwiftPreviewEvent.RawBytes(value))
    }
}
