package app.runner

import java.io.InputStream

/** A started run process: its streams, its process tree, and how to wait for and stop it. */
interface RunningProcess {
    val pid: Long
    val stdout: InputStream
    val stderr: InputStream

    /** Defaults to an empty list rather than null. */
    val childProcesses: List<ProcessHandle> get() = emptyList()

    suspend fun waitForExit(): Int

    /** Stops gracefully, then forcibly after [graceMs]; true when everything is gone. */
    suspend fun awaitTermination(graceMs: Long, forceMs: Long): Boolean

    fun destroy()
}
