/*
 * Models preview events as either page status serialized to JSON or an opaque byte payload.
 */
package com.altatix.runner.preview

import com.altatix.client.Json

sealed interface SwiftPreviewEvent {
    data class Page(
        val url: String,
        val title: String,
        val loading: Boolean,
        val problem: String?,
        val width: Int,
        val height: Int,
    ) : SwiftPreviewEvent {
        /**
         * Writes the page fields under a type key of page using the shared Json mapper.
         */
        fun toJsonBytes(): ByteArray = Json.mapper.writeValueAsBytes(
            mapOf(
                "type" to "page",
                "url" to url,
                "title" to title,
                "loading" to loading,
                "problem" to problem,
                "width" to width,
                "height" to height,
            ),
        )
    }

    /**
     * Keeps the array reference as given, so later changes to it show through.
     */
    class RawBytes(val bytes: ByteArray) : SwiftPreviewEvent
}
