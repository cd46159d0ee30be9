/*
 * Holds the mutable in-memory state of one run: its configuration, current response, output buffer
 * and handler, stop details, a stats flow, and CompletableDeferred signals for readiness,
 * finishing, stopping and restarting.
 */
package app.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Per-run state kept in memory for each run.
 */
internal class RunSession(
    val configuration: RunConfigurationResponse,
    var run: RunResponse,
    val store: RunOutputBuffer,
    val handler: RunEventHandler,
) {
    var savedConfiguration: RunConfigurationResponse? = null

    var stopReason: String? = null
    var exitCode: Int? = null

    val ready = CompletableDeferred<Unit>()

    var previousReady: CompletableDeferred<Unit>? = null

    val finished = CompletableDeferred<RunResponse>()

    var stopDeferred: CompletableDeferred<RunResponse>? = null

    var restartDeferred: CompletableDeferred<RunResponse>? = null

    val stats = MutableStateFlow(RunStats())

    /**
     * With capacity one, a second send suspends until the first string has been received.
     */
    val controlChannel = Channel<String>(1)
}
