package com.altatix.runner.preview

import java.nio.file.Path

/**
 * Resolves the Swift preview shim path via the configured [compiler].
 */
internal class PrepareShim(
    private val compiler: PreviewShimCompiler,
) {
    /**
     * Each call goes straight to the compiler; nothing is cached here.
     */
    suspend fun prepareShim(): Path = compiler.compileShim()
}
