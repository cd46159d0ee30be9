package com.altatix.runner.toolchain

/**
 * A browser test run: its arguments, and whether it runs on its own.
 */
data class BrowserTestRun(
    val args: List<String>,
    val alone: Boolean,
)
