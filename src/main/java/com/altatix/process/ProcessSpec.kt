package com.altatix.process

import java.nio.file.Path

/** A program to run to completion: its argv, folder and extra environment. */
data class ProcessSpec(
    val command: List<String>,
    val cwd: Path? = null,
    val env: Map<String, String> = emptyMap(),
    val mergeErrorStream: Boolean = false,
    val ignoreExitCode: Boolean = false,
    val captureStdout: Boolean = true,
)
