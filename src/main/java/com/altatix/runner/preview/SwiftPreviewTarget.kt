/*
 * Holds the settings for one Swift preview target: scheme, configuration, product, paths and an
 * optional minimum iOS version.
 */
package com.altatix.runner.preview

data class SwiftPreviewTarget(
    val scheme: String,
    val configuration: String,
    val product: String,
    val container: List<String>,
    val cwd: String,
    val prelude: List<String>,
    val derivedData: String,
    val minimumIos: String?
)
