package app.runner

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-key mutual exclusion built from [Mutex]: blocks run under the same key
 * execute one at a time, each key getting its own lazily created mutex.
 */
class KeyedMutex {
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withLock(key: String, block: suspend () -> T): T {
        val mutex = mutexes.computeIfAbsent(key) { Mutex() }
        // computeIfAbsent is atomic, so racing first callers for a key share one mutex; entries
        // are never removed.
        mutex.withLock { return block() }
    }
}
