package com.altatix.runner.toolchain

/**
 * One buildable Xcode target as enumerated by a tool provider.
 */
data class XcodeTarget(
    val name: String,
    val scheme: String,
    val configuration: String,
    val tool: Boolean,
    val product: String,
    val platforms: Set<String>,
    val minimumIos: String? = null,
    val arguments: List<String> = emptyList(),
    val environment: Map<String, String> = emptyMap(),
)
