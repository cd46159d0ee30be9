package app.runner

import com.altatix.process.ProcessSpec
import com.altatix.runner.output.OutputFragment
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration

/** The outcome of a finished program: [ok] is exit 0; [dropped] counts output bytes past the cap. */
data class ProcessResult(val ok: Boolean, val exitCode: Int, val output: String, val dropped: Long = 0)

/** Thrown when a program cannot start ([Failed]) or outlives its timeout ([TimedOut]). */
sealed class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Failed(message: String, cause: Throwable? = null) : ProcessException(message, cause)
    class TimedOut(message: String) : ProcessException(message)
}

/** Runs short-lived programs. */
interface ProcessExecutor {
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult

    /** Calls [onLine] per output line as it comes; returns the exit code. */
    suspend fun runStreaming(spec: ProcessSpec, timeout: Duration, onLine: suspend (OutputFragment) -> Unit): Int
}

/** Blocks on an executor for the callers that cannot suspend. */
object ProcessRunner {
    fun run(executor: ProcessExecutor, spec: ProcessSpec, timeout: Duration): ProcessResult =
        runBlocking { executor.run(spec, timeout) }
}
