package app.runner

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

/**
 * Concrete [RunningProcess] backed by a Java [Process] **and its descendants**.
 *
 * Even after the root has exited, this keeps a snapshot of its descendant tree: running means
 * *anything in the tree is still alive*, and stop/kill fan out to all of it.
 *
 * A background coroutine refreshes the snapshot (~50ms for the first ~5s, then ~250ms).
 */
class ProcessTree(
    private val process: Process,
    scope: CoroutineScope,
) : RunningProcess {

    /** The root handle, captured once. */
    private val rootHandle: ProcessHandle = process.toHandle()

    private val descendants = ConcurrentHashMap<Long, ProcessHandle>()

    override val pid: Long = process.pid()
    override val stdout: InputStream = process.inputStream
    override val stderr: InputStream = process.errorStream

    private val job: Job

    init {
        // Children already present are visible before the first poll runs.
        refreshDescendants() // pick up any children that are already present
        job = scope.launch(Dispatchers.IO) {
            val started = System.nanoTime()
            while (isActive) {
                refreshDescendants()
                delay((if (System.nanoTime() - started < DISCOVERY_WINDOW_NANOS) EARLY_POLL_MS else LATE_POLL_MS).milliseconds)
            }
        }
    }

    /**
     * Drops dead descendants, then records the children of the live root and of every tracked
     * handle whose parent is neither the live root nor itself tracked.
     */
    private fun refreshDescendants() {
        // Dead entries go first, so their orphaned children no longer count as covered by a
        // tracked parent.
        descendants.entries.removeIf { !it.value.isAlive }
        val rootAlive = rootHandle.isAlive
        val frontier = buildList {
            if (rootAlive) add(rootHandle)
            descendants.values.forEach { handle ->
                val parentPid = handle.parent().map { it.pid() }.orElse(-1L)
                // A handle is scanned itself only when nothing else covers it: children of the
                // live root come from the root, and children of a tracked parent come from that
                // parent. Orphans and reparented processes are scanned directly, so their children
                // are still found after the root exits.
                if ((parentPid != pid || !rootAlive) && !descendants.containsKey(parentPid)) add(handle)
            }
        }
        for (h in frontier) {
            for (c in ProcessHandles.childrenOf(h)) descendants[c.pid()] = c
        }
    }

    override val childProcesses: List<ProcessHandle>
        get() = (descendants.values + rootHandle).filter { it.isAlive }

    override suspend fun waitForExit(): Int =
        process.onExit().await().exitValue()

    override suspend fun awaitTermination(gracefulMillis: Long, forceMillis: Long): Boolean {
        // Force is tried only if the graceful phase times out; if both time out this returns false
        // and polling keeps running.
        val quit = destroyUntilDead(this, force = false, timeoutMillis = gracefulMillis) ||
            destroyUntilDead(this, force = true, timeoutMillis = forceMillis)
        if (quit) job.cancel()
        return quit
    }

    override fun destroy() {
        runCatching { stdout.close() }
        runCatching { stderr.close() }
        // Polling stops only once the whole tree is dead; otherwise a later stop must still see
        // the descendants.
        if (!rootHandle.isAlive && descendants.values.all { !it.isAlive }) {
            job.cancel()
        }
    }

    private companion object {
        /** How long after start the tree is polled at the faster rate. */
        private const val DISCOVERY_WINDOW_NANOS = 5_000_000_000L
        private const val EARLY_POLL_MS = 50L
        private const val LATE_POLL_MS = 250L

        /** Signals every live process in the tree once and waits until all are gone, or the timeout passes. */
        private suspend fun destroyUntilDead(tree: ProcessTree, force: Boolean, timeoutMillis: Long): Boolean =
            withTimeoutOrNull(timeoutMillis.milliseconds) {
                val signalled = HashSet<ProcessHandle>()
                while (true) {
                    tree.refreshDescendants()
                    val handles = tree.descendants.values + tree.rootHandle
                    for (h in handles) {
                        // Each handle is signalled at most once per phase, even though the loop
                        // repeats every 20ms; descendants found later are signalled as they
                        // appear.
                        if (h.isAlive && signalled.add(h)) {
                            if (force) h.destroyForcibly() else h.destroy()
                        }
                    }
                    if (handles.all { !it.isAlive }) break
                    delay(20.milliseconds)
                }
                true
            } ?: false
    }
}
