package app.runner

/** Process-handle reads that may fail while processes come and go. */
object ProcessHandles {
    fun childrenOf(handle: ProcessHandle): List<ProcessHandle> =
        runCatching { handle.children().toList() }.getOrDefault(emptyList())
}
