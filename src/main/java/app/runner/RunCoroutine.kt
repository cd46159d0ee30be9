/*
 * Launches a run's process, supervises it until it ends and reports a final run state. runSuspend
 * builds the effective configuration, starts the process, and on any launch error closes output
 * and reports launch_failed through launchFailed. Otherwise it starts an output pump, an exit
 * waiter and optional chain and stats collectors, then loops on control messages until termination
 * is confirmed, using markRunning and markStopFailed to update session.run on the manager's
 * dispatcher. It then drains output within time limits, closes the output and lets
 * buildFinalResponse choose the final status.
 */
package app.runner

import com.altatix.client.response.RunResponse
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the configured process for [session], supervises it until it ends and reports the final run state.
 */
internal suspend fun RunManager.runSuspend(
    scope: CoroutineScope,
    chain: RunChain?,
    session: RunSession,
    extraEnv: Map<String, String>
) {
    val process = try {
        // A chain's run configuration replaces only the definition; with no chain or no chain
        // configuration, the session configuration is used unchanged.
        val configuration = chain?.runConfiguration?.let { session.configuration.copy(definition = it) }
            ?: session.configuration
        val fileEnv = configuration.definition.envFile?.let { path ->
            runInterruptible(Dispatchers.IO) {
                // The env file path is resolved against the configuration's base directory, and
                // the blocking parse runs on the IO dispatcher so that cancellation can interrupt
                // it.
                EnvFiles.parse(RunPaths.baseDirectory(configuration).resolve(path).normalize())
            }
        }.orEmpty()
        val configurationWithEnv = if (extraEnv.isEmpty() && fileEnv.isEmpty())
            configuration
        else
            configuration.copy(
                definition = configuration.definition.copy(
                    env = fileEnv + configuration.definition.env + extraEnv
                )
            )
        historyOf(this).startProcess(configurationWithEnv, scope)
    } catch (exception: Exception) {
        // No process started, so the output is closed, the run is reported as launch_failed, and
        // nothing is supervised.
        sinkOf(this).closeOutput(session.store)
        val response = runOnDispatcherFor(this) { launchFailed(this@runSuspend, session, exception) }
        reportFinishFor(this, chain, response)
        return
    }
    val chainJob = chain?.let { scope.launch { CollectOutputLambda(session, it).collectOutput() } }
    val pump = OutputPump(
        scope = scope,
        sink = sinkOf(this),
        buffer = session.store,
        limits = limitsOf(this),
        clock = clockOf(this)
    )
    val pumpJob = pump.pump(process)
    val waitJob = scope.async { runCatching { process.waitForExit() } }
    val stopSignal = CompletableDeferred<Unit>()
    // Only a pump that ends with an error completes the stop signal, so the loop below treats it
    // like a process exit.
    pumpJob.invokeOnCompletion { error -> if (error != null) stopSignal.complete(Unit) }
    runOnDispatcherFor(this) { markRunning(session, process, this@runSuspend) }
    // Configurations whose id starts with "docker:" get no stats collection.
    val statsJob = if (session.configuration.id.startsWith("docker:")) null else scope.launch(Dispatchers.IO) {
        CollectStateLambda(process, session).collectState()
    }

    // After a failed stop, only further commands from the channel are awaited.
    var stopFailed = false
    while (true) {
        // The loop wakes on a control command, on process exit or on pump failure; the last two
        // both become "exit".
        val message = if (stopFailed) session.controlChannel.receive() else select<String> {
            session.controlChannel.onReceive { it }
            waitJob.onAwait { "exit" }
            stopSignal.onAwait { "exit" }
        }
        // Only explicit commands stop the chain; exit and debug_exit leave it running.
        if (message != "exit" && message != "debug_exit") chain?.stop()
        val stopped = try {
            process.awaitTermination(limitsOf(this).graceMs, limitsOf(this).forceMs)
        } catch (_: Exception) {
            // Any error while awaiting termination counts as not stopped.
            false
        }
        if (!stopped) {
            runOnDispatcherFor(this) { markStopFailed(session, message, this@runSuspend) }
            stopFailed = true
            // The run stays stop_failed and supervision continues, waiting for another command
            // instead of finishing.
            continue
        }
        statsJob?.cancelAndJoin()
        break
    }
    val exitResult = withTimeoutOrNull(limitsOf(this).forceMs.toDuration(DurationUnit.MILLISECONDS)) {
        waitJob.await()
    }
    // A timeout or a failed wait leaves the exit code null.
    val exitCode = exitResult?.getOrNull()
    var outputError: String? = null
    val drained = try {
        withTimeoutOrNull(limitsOf(this).drainMs.toDuration(DurationUnit.MILLISECONDS)) {
            pumpJob.await()
            true
        } ?: false
    } catch (_: Exception) {
        outputError = "Output capture stopped unexpectedly."
        // A pump that throws counts as drained, but its failure becomes the output error.
        true
    }
    if (!drained) {
        process.destroy()
        pump.cancelJobs()
        // After cancelling the pump, a cancellation is rethrown by ensureActive only if this scope
        // itself was cancelled.
        scope.runCatching { pumpJob.await() }.exceptionOrNull()?.let { error ->
            if (error is CancellationException) scope.ensureActive()
        }
    }
    process.destroy()
    sinkOf(this).closeOutput(session.store)
    chainJob?.let { job ->
        if (withTimeoutOrNull(limitsOf(this).drainMs.toDuration(DurationUnit.MILLISECONDS)) { job.join() } == null) {
            job.cancelAndJoin()
        }
    }
    // An earlier error wins, then a message from the pump, then one derived from the drain and
    // exit results.
    outputError = outputError ?: pump.pollMessage() ?: when {
        !drained -> "The process ended before all output could be drained."
        exitResult != null && exitResult.isSuccess -> null
        else -> "The process stopped but its exit status could not be read."
    }
    val response = runOnDispatcherFor(this) {
        buildFinalResponse(session, exitCode, outputError, this@runSuspend)
    }
    reportFinishFor(this, chain, response)
}

/** Records the started process id and whether a stop was already requested. */
private fun markRunning(
    session: RunSession,
    process: RunningProcess,
    manager: RunManager
) {
    // A stop reason set before the process started makes the run start as "stopping".
    session.run = session.run.copy(
        state = if (session.stopReason == null) "running" else "stopping",
        pid = process.pid
    )
    refreshRuns(manager)
}

private fun markStopFailed(
    session: RunSession,
    reason: String?,
    manager: RunManager
) {
    // A pending stop receives the stop_failed run, while a pending restart fails with 409 and is
    // cleared.
    val controlMessage = "Could not confirm that the app and its children stopped. " +
        "Retry Stop before launching a replacement."
    session.run = session.run.copy(
        state = "stop_failed",
        stopReason = reason,
        message = controlMessage
    )
    session.handler.result(controlMessage)
    refreshRuns(manager)
    session.stopDeferred?.complete(session.run)
    session.restartDeferred?.completeExceptionally(
        RunFailure(409, controlMessage)
    )
    session.restartDeferred = null
}

/** Builds the returned Run state after the process and output marker have completed. */
private fun buildFinalResponse(
    session: RunSession,
    exitCode: Int?,
    outputError: String?,
    manager: RunManager
): RunResponse {
    val stopReason = session.stopReason
    // Without a stop reason, an exit code already stored on the session takes precedence over the
    // process's own.
    val exit = if (stopReason == null) session.exitCode ?: exitCode else exitCode
    val status = when {
        stopReason != null -> "stopped"
        // A null exit code also counts as failed because null != 0; exit 0 with an output error
        // fails with stop reason output_incomplete.
        exit != 0 || outputError != null -> "failed"
        else -> "exited"
    }
    finishRunFor(
        manager,
        session,
        status = status,
        exitCode = exit,
        stopReason = stopReason ?: if (outputError == null) "exit" else "output_incomplete",
        message = outputError
    )
    return session.run
}

/** Records a failed launch and returns the resulting run state. */
internal fun launchFailed(manager: RunManager, session: RunSession, error: Exception): RunResponse {
    // A missing exception message falls back to a generic launch failure text.
    val message = error.message ?: "The application could not start."
    finishRunFor(
        manager,
        session,
        status = "launch_failed",
        exitCode = null,
        stopReason = "launch",
        message = message
    )
    return session.run
}
