package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import java.util.concurrent.CancellationException

/**
 * Relays one process's run to its [RunListenerSession]: the output it prints, the way it ended, and its being
 * stopped. A failure in the session is reported and never reaches the process.
 */
class RunInstrument(
    private val session: RunListenerSession,
    /** The run's id, for failure reports. */
    private val runId: String,
) {
    /** The run's configuration, as its session defines it. */
    val runConfiguration: RunConfigurationRequest? get() = session.definition

    /** Once a stream has failed, it stays failed: a broken observer is not retried per chunk. */
    private var outputFailed = false

    /**
     * Passes a chunk of the process's output to the session. After a failure, later output is no longer
     * passed on.
     */
    fun readOutput(streamId: String, text: String) {
        // A single flag covers every stream, so one failed chunk on any stream stops output on all
        // of them for the rest of the run.
        if (outputFailed) return
        try {
            session.report(streamId, text)
        } catch (e: Exception) {
            outputFailed = true
            reportFailure("read the output of", e)
        }
    }

    /** Hands the session the run's end. A failure is only reported. */
    fun finish(response: RunResponse) {
        try {
            session.handleResponse(response)
        } catch (e: Exception) {
            reportFailure("finish", e)
        }
    }

    /** Lets the session prepare for the run being stopped. A failure is only reported; cancellation is rethrown. */
    suspend fun stop() {
        try {
            session.finishAsync()
        } catch (e: CancellationException) {
            // Coroutine cancellation is also an Exception. Without this rethrow, the catch below
            // would swallow it and the stop would carry on as if it were not cancelled.
            throw e
        } catch (e: Exception) {
            reportFailure("prepare to stop", e)
        }
    }

    /** Reports a session failure on stderr, naming the run. */
    private fun reportFailure(action: String, failure: Exception) {
        System.err.println(
            "Run instrument: could not $action run $runId; the run is unaffected. " +
                "${failure::class.simpleName}: ${failure.message}",
        )
    }

    companion object {
        /**
         * Starts an instrument for one process, or returns null when the factory makes no session or
         * fails to; the run then runs as it always has.
         */
        fun start(sessionFactory: RunSessionFactory, config: RunConfigurationResponse, response: RunResponse): RunInstrument? {
            return try {
                // A factory that returns null gives no instrument, the same as a factory that
                // throws.
                sessionFactory.createSession(config, response)?.let { RunInstrument(it, response.id) }
            } catch (e: Exception) {
                System.err.println(
                    "Run instrument: could not begin run ${response.id}; it starts as it is. " +
                        "${e::class.simpleName}: ${e.message}",
                )
                // A null return means the process runs with no session attached.
                null
            }
        }
    }
}
