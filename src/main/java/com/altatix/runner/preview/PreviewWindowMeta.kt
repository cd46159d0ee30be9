/*
 * Carries a preview window's width and height plus an optional error message.
 */
package com.altatix.runner.preview

data class PreviewWindowMeta(val width: Int, val height: Int, val error: String? = null)
