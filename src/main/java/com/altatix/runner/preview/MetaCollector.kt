/*
 * Turns each non-null preview window meta into publisher updates: first the width, then the
 * height, then a page emission carrying the meta's error.
 */
package com.altatix.runner.preview

import com.altatix.runner.preview.XcodeSwiftPreviewDriver.PagePublisher
import kotlinx.coroutines.flow.FlowCollector

internal class MetaCollector(
    private val publisher: PagePublisher,
    private val pageTitle: String,
) : FlowCollector<PreviewWindowMeta?> {
    override suspend fun emit(value: PreviewWindowMeta?) {
        // A null meta is skipped, so the published size and page stay as they were.
        val meta = value ?: return
        publisher.updateWidth(meta.width)
        publisher.updateHeight(meta.height)
        publisher.emitPage(pageTitle, false, meta.error)
    }
}
