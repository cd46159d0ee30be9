/*
 * Defines the contract for run management: listing, saving and discovering configurations,
 * building requests from argument lists, starting, cancelling, restarting and closing runs, and
 * reading or following their output and stats. Per-run operations are keyed by a run id string,
 * and all of them except followOutput and attachListener are suspend functions. Several members
 * have default bodies: findRunsFor delegates to findRunsByIds, while acknowledge, onProgress and
 * attachListener do nothing unless overridden. Every implementation is also AutoCloseable, so it
 * must provide close.
 */
package app.runner

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.docker.DockerDiscovery
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point for run management.
 *
 * The service exposes:
 *  - [runs] streams the current runs.
 *  - [startRun] starts a run from a configuration request.
 *  - [cancelRun], [getRun], [restartRun], [followOutput], [readOutput] operate on individual
 *    runs.
 */
interface RunService : AutoCloseable {

    /**
     * Live stream of the current runs.
     */
    val runs: StateFlow<List<RunResponse>>

    /**
     * Lists run configurations, optionally under [path].
     */
    suspend fun listConfigurations(path: Path? = null): List<RunConfigurationResponse>

    suspend fun discoverDocker(path: Path): DockerDiscovery

    suspend fun findRun(path: Path, runId: String): RunResponse?

    suspend fun saveConfiguration(
        path: Path,
        request: RunConfigurationRequest,
        configurationId: String? = null,
    ): RunConfigurationResponse

    suspend fun closeRun(runId: String)

    suspend fun suggestTasks(path: Path, args: List<String>): List<RunSuggestionResponse>

    suspend fun suggestOptions(path: Path, args: List<String>): List<RunSuggestionResponse>

    suspend fun buildRequest(path: Path, args: List<String>, displayName: String, extraArgs: List<String>): RunConfigurationRequest

    suspend fun findConfigurations(path: Path, args: List<String>): List<RunConfigurationResponse>

    suspend fun askQuestion(path: Path, args: List<String>, question: RunAskRequest): RunAnswerResponse?

    /** Starts a run from [request]. */
    suspend fun startRun(
        path: Path,
        command: String,
        request: RunConfigurationRequest,
    ): RunResponse

    suspend fun runWithEnvironment(runId: String, environment: Map<String, String>): RunResponse

    suspend fun runWithEnvAndInput(runId: String, environment: Map<String, String>, busyMessage: String): RunResponse

    suspend fun findRunById(runId: String): RunResponse

    /**
     * Wraps the single id in a list, so implementations only need findRunsByIds; entries in the
     * result may be null.
     */
    suspend fun findRunsFor(runId: String): List<RunResponse?> = findRunsByIds(listOf(runId))

    suspend fun findRunsByIds(runIds: List<String>): List<RunResponse?>

    suspend fun listRuns(configId: String): List<RunResponse>

    suspend fun cancelRun(runId: String): RunResponse

    suspend fun getRun(runId: String): RunResponse?

    suspend fun restartRun(runId: String): RunResponse

    /**
     * By default it reads from the start of the output with a limit of 262144 (256 × 1024).
     */
    suspend fun readOutput(runId: String, offset: Long = 0, limit: Int = 262144): RunOutputResponse

    /**
     * Not a suspend function: it returns a Flow starting at offset, and
     * GradleRunSupport.awaitTaskHeader collects such a flow until a response reports closed.
     */
    fun followOutput(runId: String, offset: Long = 0): Flow<RunOutputResponse>

    /**
     * This default body returns Unit, so implementations that need no acknowledgement can skip
     * overriding it.
     */
    suspend fun acknowledge(runId: String, key: String, result: String) = Unit

    /**
     * This default body ignores the progress value.
     */
    suspend fun onProgress(runId: String, progress: Int) = Unit

    /**
     * The value type is nullable, so collectors must handle a null RunStats.
     */
    suspend fun watchStats(runId: String): StateFlow<RunStats?>

    suspend fun getOutputStats(runId: String): RunOutputStats

    /**
     * This default body ignores the factory.
     */
    fun attachListener(factory: RunSessionFactory) = Unit
}
