package app.runner

import com.altatix.notification.Work
import java.util.concurrent.CopyOnWriteArrayList

/** The activity list: one item per run, begun when the run is created. */
class WorkTracker {
    private val items = CopyOnWriteArrayList<RunEventHandler>()

    fun begin(work: Work): RunEventHandler = RunEventHandler(work).also { items += it }

    companion object {
        private val shared = WorkTracker()

        /** The process-wide, in-memory list. */
        fun default(): WorkTracker = shared
    }
}

/** One run's item: live until it ends as stopped, exited or failed; [note] carries a live remark. */
class RunEventHandler(val work: Work) {
    @Volatile
    var state: String = "running"
        private set

    @Volatile
    var note: String? = null
        private set

    fun cancel() = end("stopped", null)

    fun exited(message: String) = end("exited", message)

    fun failed(message: String) = end("failed", message)

    /** A remark while the run is still live, such as a stop that could not be confirmed. */
    fun result(message: String) {
        note = message
    }

    private fun end(state: String, message: String?) {
        note = message
        this.state = state
    }
}
