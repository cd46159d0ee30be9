package com.altatix.runner.process

import java.nio.file.Path

/**
 * The files a handoff is made of: the script, its spec and the argument file.
 */
data class HandoffFiles(
    val script: Path,
    val spec: Path,
    val argFile: Path,
)
