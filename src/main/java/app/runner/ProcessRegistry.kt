package app.runner

import java.util.concurrent.ConcurrentHashMap

/** The process-wide map of run processes to their labels ("Run · <name>"); dead ones are pruned. */
class ProcessRegistry {
    private val labels = ConcurrentHashMap<Long, String>()

    fun register(pid: Long, label: String) {
        prune()
        labels[pid] = label
    }

    private fun prune() {
        labels.keys.removeIf { pid -> ProcessHandle.of(pid).map { !it.isAlive }.orElse(true) }
    }

    companion object {
        private val shared = ProcessRegistry()

        fun instance(): ProcessRegistry = shared
    }
}
