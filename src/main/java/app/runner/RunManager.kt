/*
 * Runs apps and Docker log observers for workspace folders, keeps their run configurations in a
 * store, and passes questions and drafting requests to an optional model. Run state (retainedRuns,
 * runsByConfig, runSeq and session fields) is changed only by operations queued through
 * runOnDispatcher onto one command loop. Store access goes through withFolderLock on the IO
 * dispatcher. createRun registers a session and launches launchRun, which builds an optional
 * listener chain, waits for a Gradle build slot when one applies, and then hands off to
 * runSuspend. markRunState records an outcome, frees the configuration, evicts old runs and starts
 * any pending restart. shutdown stops intake, asks each active run to stop, waits within a bounded
 * time, and only then closes the store and the loop.
 */
package app.runner

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunOutputStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.runner.RunnerLimits
import com.altatix.runner.docker.DockerDiscovery
import com.altatix.runner.output.OutputFragment
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * With the defaults, configurations live only in memory and no model is set, so suggestTasks,
 * buildRequest and askQuestion fail with 503; clock supplies every timestamp.
 */
class RunManager(
    private val store: RunStore = InMemoryRunStore(),
    private val host: WorkTracker = WorkTracker.default(),
    internal val limits: RunnerLimits = RunnerLimits(),
    internal val history: ProcessStarter = HandoffLauncher(ProcessLauncher()),
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val linkFactory: (String) -> Link = { Link.of(it) },
    private val signatures: RunSuggestionEngine = RunSuggestionEngine.createDefault(),
    private val model: RunAssistant? = null,
    private val launcher: DockerDiscoverer = DockerDiscoverer(),
) : RunService {
    // The SupervisorJob keeps one failed run coroutine from cancelling the command loop or the
    // other runs launched in this scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Holds at most 64 queued operations; further runOnDispatcher callers suspend in send until
    // the loop drains some.
    private val commands = Channel<() -> Unit>(capacity = 64)
    // Per-run output is created in createRun and dropped in evictOldRuns, so output lives exactly
    // as long as the run is retained.
    internal val outputs = OutputRetainer(scope, limits)
    // Insertion order makes values oldest first; publishRuns and listRuns reverse them for newest
    // first, and evictOldRuns drops the oldest finished runs first.
    private val retainedRuns = LinkedHashMap<String, RunSession>()
    // Maps a configuration id to its one active session; ids starting with "docker:" count toward
    // limits.dockerObservers, all others toward limits.activeRuns.
    private val runsByConfig = HashMap<String, RunSession>()
    private val runsState = MutableStateFlow<List<RunResponse>>(emptyList())
    override val runs: StateFlow<List<RunResponse>> = runsState.asStateFlow()
    // accepting is cleared when shutdown starts stopping runs; closed is set only after a
    // successful shutdown, so a failed one leaves closed false and can be retried.
    private val accepting = AtomicBoolean(true)
    private val closed = AtomicBoolean(false)
    private val folderLock = Mutex()
    private val shutdownLock = Mutex()
    // Incremented in createRun and handed to outputs.createRun with each new run.
    private var runSeq = 0L
    // Keyed by workspace root string; suggestTasks replaces an entry and suggestionsFor reads it.
    private val suggestionCache = ConcurrentHashMap<String, List<RunSuggestionResponse>>()
    private val listeners = CopyOnWriteArrayList<RunSessionFactory>()
    // Holds, per configuration id, the ready deferred of its latest launched run; createRun swaps
    // in the new one and gives the old one to previousReady.
    private val completions = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    private val buildSlots = GradleRunSupport()

    companion object {
        // Opens the configuration store at storePath; the dispatcher, clock, link factory,
        // suggestion engine and Docker discoverer keep the primary constructor's defaults.
        fun create(
            storePath: Path,
            tracker: WorkTracker = WorkTracker.default(),
            limits: RunnerLimits = RunnerLimits(),
            model: RunAssistant? = null,
            runner: ProcessStarter = HandoffLauncher(ProcessLauncher()),
        ): RunManager = RunManager(
            store = RunConfigStore.open(storePath),
            host = tracker,
            limits = limits,
            history = runner,
            model = model,
        )
    }

    // One coroutine runs queued operations one at a time in send order until shutdown closes
    // commands. runOnDispatcher wraps each operation to catch its Exception, so one failure does
    // not end the loop.
    init {
        scope.launch {
            for (operation in commands) operation()
        }
    }

    // A null path passes a null root to store.list; a non-null path is first resolved to its
    // workspace root.
    override suspend fun listConfigurations(path: Path?): List<RunConfigurationResponse> =
        withFolderLock { store.list(path?.let { RunConfigValidator.resolveWorkspaceRoot(it) }?.toString()) }

    override suspend fun discoverDocker(path: Path): DockerDiscovery {
        checkAccepting()
        val workspace = runInterruptible(Dispatchers.IO) { RunConfigValidator.resolveWorkspaceRoot(path) }
        return launcher.discover(workspace)
    }

    // Attaches an observer to a container found under the workspace. The observer's configuration
    // is built here and never saved, and its command is docker logs --follow --tail all with the
    // container id; an unknown id fails with 404.
    override suspend fun findRun(path: Path, containerId: String): RunResponse {
        val workspace = runInterruptible(Dispatchers.IO) { RunConfigValidator.resolveWorkspaceRoot(path) }
        val discovery = launcher.discover(workspace)
        val container = discovery.containers.firstOrNull { it.id == containerId }
            ?: throw RunFailure(404, "That active Docker container is not linked to this folder.")
        // The name-based UUID is derived from the workspace path, so one container in one
        // workspace always gets the same id and ensureRun returns its existing observer. The
        // "docker:" prefix places the run under limits.dockerObservers.
        val configId = "docker:${container.id}:${UUID.nameUUIDFromBytes(workspace.toString().toByteArray(StandardCharsets.UTF_8))}"
        val source = container.service ?: container.name
        // Names of up to 112 characters are used; a 120-character service name instead yields
        // "Docker: " followed by the container id.
        val name = if (source.length <= 112) "Docker: $source" else "Docker: ${container.id}"
        val definition = RunConfigurationRequest(
            name = name,
            launch = RunLaunch(executable = "docker", args = listOf("logs", "--follow", "--tail", "all", container.id)),
            toolchain = "docker",
        )
        val configuration = RunConfigurationResponse(
            id = configId,
            root = workspace.toString(),
            definition = definition,
            createdAt = clock(),
            updatedAt = clock(),
        )
        // On the loop, ensureRun's lookup and any createRun happen with no other run operation in
        // between.
        return runOnDispatcher { ensureRun(configId, configuration) }
    }

    // Starts from a request that need not be saved; both timestamps take the current clock value.
    override suspend fun startRun(
        path: Path,
        configurationId: String,
        request: RunConfigurationRequest,
    ): RunResponse {
        if (RunConfigValidator.isGroup(request)) throw RunFailure(400, "A group has no run of its own.")
        val workspace = runInterruptible(Dispatchers.IO) { RunConfigValidator.resolveWorkspaceRoot(path) }
        val configuration = RunConfigurationResponse(
            id = configurationId,
            root = workspace.toString(),
            definition = request,
            createdAt = clock(),
            updatedAt = clock(),
        )
        return runOnDispatcher {
            // Checked on the loop because ensureRun alone would still hand back an existing run
            // after shutdown began.
            checkAccepting()
            ensureRun(configurationId, configuration)
        }
    }

    // Under the folder lock, so the lookup, validation and save happen as one step against other
    // store users. A null id creates a new configuration; a non-null id must exist (404) and keep
    // its workspace (409).
    override suspend fun saveConfiguration(
        path: Path,
        request: RunConfigurationRequest,
        configurationId: String?,
    ): RunConfigurationResponse = withFolderLock {
        val workspace = RunConfigValidator.resolveWorkspaceRoot(path)
        val current = configurationId?.let { id ->
            store.find(id) ?: throw RunFailure(404, "That run configuration is gone.")
        }
        if (current != null && current.root != workspace.toString()) {
            throw RunFailure(409, "A configuration cannot move to another workspace.")
        }
        val configuration = RunConfigValidator.buildResponse(
            workspace,
            request,
            current,
            clock(),
        )
        // Group members are checked against the store. A runner that some group already lists
        // cannot itself become a group, so groups never nest.
        if (RunConfigValidator.isGroup(configuration.definition)) {
            RunConfigValidator.validateGroupMembers(configuration.root, configurationId, configuration.definition) {
                store.find(it)
            }
            if (configurationId != null && groupsContaining(configurationId, configuration.root).isNotEmpty()) {
                throw RunFailure(400, "This runner is in a group, and a group contains runners, not groups.")
            }
        }
        store.save(configuration)
        configuration
    }

    // Returns heuristic suggestions plus cached model suggestions for the workspace, with any that
    // match a saved runner left out.
    override suspend fun suggestOptions(
        path: Path,
        relativePaths: List<String>,
    ): List<RunSuggestionResponse> {
        checkAccepting()
        return runInterruptible(Dispatchers.IO) {
            suggestionsFor(ProjectContext(RunConfigValidator.resolveWorkspaceRoot(path), relativePaths))
        }
    }

    // Reorders the workspace's configurations and returns the full list in store order.
    override suspend fun findConfigurations(
        path: Path,
        configurationIds: List<String>,
    ): List<RunConfigurationResponse> = withFolderLock {
        arrangeFor(path, configurationIds)
    }

    // Deletes the stored configuration and removes it from its groups; this path works only on the
    // store, not on active runs.
    override suspend fun closeRun(configurationId: String) {
        withFolderLock { deleteConfiguration(configurationId) }
    }

    // Saved runnable definitions and heuristic suggestions both go to the model. Its answer
    // replaces the cache for that root, and the returned list is rebuilt through suggestionsFor,
    // which drops entries matching saved runners.
    override suspend fun suggestTasks(
        path: Path,
        relativePaths: List<String>,
    ): List<RunSuggestionResponse> {
        checkAccepting()
        val agent = model ?: throw RunFailure(503, "No model is set up to look through this folder.")
        // The model call itself runs after this block, outside the IO dispatcher and without the
        // folder lock.
        val (context, definitions) = runInterruptible(Dispatchers.IO) {
            val context = ProjectContext(RunConfigValidator.resolveWorkspaceRoot(path), relativePaths)
            val saved = runnableConfigs(context.root.toString()).map { it.definition }
            val suggested = signatures.suggest(context).map { it.definition }
            context to (saved + suggested)
        }
        suggestionCache[context.root.toString()] = agent.suggest(context, definitions)
        return runInterruptible(Dispatchers.IO) { suggestionsFor(context) }
    }

    // Drafts a request from the prompt and recent failures; nothing is saved or started.
    override suspend fun buildRequest(
        path: Path,
        relativePaths: List<String>,
        prompt: String,
        recentFailures: List<String>,
    ): RunConfigurationRequest {
        checkAccepting()
        val agent = model ?: throw RunFailure(503, "No model is set up to draft a runner.")
        val context = runInterruptible(Dispatchers.IO) {
            ProjectContext(RunConfigValidator.resolveWorkspaceRoot(path), relativePaths)
        }
        return agent.configure(context, prompt, recentFailures)
    }

    override suspend fun askQuestion(
        path: Path,
        relativePaths: List<String>,
        request: RunAskRequest,
    ): RunAnswerResponse {
        checkAccepting()
        val agent = model ?: throw RunFailure(503, "No model is set up to answer.")
        val context = runInterruptible(Dispatchers.IO) {
            ProjectContext(RunConfigValidator.resolveWorkspaceRoot(path), relativePaths)
        }
        return agent.ask(context, request)
    }

    // Returns the configuration's active run or starts one. If a restart is pending, it returns
    // that restart's deferred, and the await happens after the loop operation ends, so the loop
    // stays free.
    override suspend fun findRunById(configurationId: String): RunResponse {
        val configuration = findConfig(configurationId)
            ?: throw RunFailure(404, "That run configuration is gone.")
        if (RunConfigValidator.isGroup(configuration.definition)) {
            throw RunFailure(400, "A group has no run of its own. Start it to start its runners.")
        }
        return runOnDispatcher { pendingRunFor(configurationId, configuration) }.await()
    }

    // PYTHONPATH puts the given value first: "/a" with inherited "/b" gives "/a:/b" where the
    // separator is ":". The option keys append after the inherited value: "-Xmx1g" then "-Dx=1".
    // The inherited value comes from the configuration's env first, else the process env; if none
    // exists, the given value is used alone.
    override suspend fun runWithEnvironment(
        configurationId: String,
        environment: Map<String, String>,
    ): RunResponse {
        val configuration = findConfig(configurationId)
            ?: throw RunFailure(404, "That runner is gone.")
        // Add these to any value already present instead of replacing it.
        val merged = LinkedHashMap(environment)
        val selectedPython = environment["PYTHONPATH"]
        if (!selectedPython.isNullOrBlank()) {
            val inherited = configuration.definition.env["PYTHONPATH"] ?: System.getenv("PYTHONPATH")
            if (!inherited.isNullOrBlank()) {
                merged["PYTHONPATH"] = selectedPython + File.pathSeparator + inherited
            }
        }
        // Java and Node both merge whitespace-separated process options.
        for (key in listOf("JAVA_TOOL_OPTIONS", "NODE_OPTIONS")) {
            val profileOptions = environment[key]
            if (profileOptions.isNullOrBlank()) continue
            val inherited = configuration.definition.env[key] ?: System.getenv(key)
            if (!inherited.isNullOrBlank()) merged[key] = "$inherited $profileOptions"
        }
        return runWithEnvAndInput(configurationId, merged, "Stop this runner before starting a profile.")
    }

    // busyMessage is the 409 text used when the configuration already has an active run.
    override suspend fun runWithEnvAndInput(
        configurationId: String,
        environment: Map<String, String>,
        busyMessage: String,
    ): RunResponse {
        val configuration = findConfig(configurationId)
            ?: throw RunFailure(404, "That runner is gone.")
        if (RunConfigValidator.isGroup(configuration.definition)) {
            throw RunFailure(400, "Choose one command, not a group.")
        }
        return runOnDispatcher {
            runWithEnvFor(
                configurationId,
                busyMessage,
                configuration,
                environment,
            )
        }
    }

    // Groups expand into their runnable members, and distinctBy makes a runner named both directly
    // and through a group start once; startRunsFor checks the app limit for the whole batch.
    override suspend fun findRunsByIds(configurationIds: List<String>): List<RunResponse> {
        if (configurationIds.isEmpty()) {
            throw RunFailure(400, "Choose at least one runner to start.")
        }
        val configurations = configurationIds
            .flatMap { listGroupMembers(it) }
            .distinctBy { it.id }
        return runOnDispatcher { startRunsFor(configurations) }
    }

    // Asks each member's active run to stop and waits for every one to finish; members with no
    // active run are skipped.
    override suspend fun findRunsFor(configurationId: String): List<RunResponse> {
        val members = listGroupMembers(configurationId)
        val stops = runOnDispatcher { stopRunsFor(members) }
        return stops.map { it.await() }
    }

    // A plain runner returns itself. A group returns its members still in the store that are not
    // groups, silently dropping missing ones, and fails with 409 when none remain.
    private suspend fun listGroupMembers(configurationId: String): List<RunConfigurationResponse> = withFolderLock {
        val configuration = store.find(configurationId)
            ?: throw RunFailure(404, "That run configuration is gone.")
        if (!RunConfigValidator.isGroup(configuration.definition)) return@withFolderLock listOf(configuration)
        val members = configuration.definition.launch.members.mapNotNull { store.find(it) }
        val runnable = members.filter { !RunConfigValidator.isGroup(it.definition) }
        if (runnable.isEmpty()) throw RunFailure(409, "This group has no runners left.")
        runnable
    }

    override suspend fun getRun(runId: String): RunResponse = runOnDispatcher { requireRun(runId).run }

    // Retained runs of the configuration, newest first, including finished ones not yet evicted.
    override suspend fun listRuns(configId: String): List<RunResponse> = runOnDispatcher {
        retainedRuns.values.filter { it.configuration.id == configId }.map(RunSession::run).asReversed()
    }

    // Awaits the stopped run after the loop operation returns; a finished run returns at once.
    override suspend fun cancelRun(runId: String): RunResponse =
        runOnDispatcher { requestStop(requireRun(runId), "user") }.await()

    // Prefers the currently stored configuration so edits take effect; if it was deleted or became
    // a group, the run's own configuration is reused.
    override suspend fun restartRun(runId: String): RunResponse {
        val current = runOnDispatcher { requireRun(runId).configuration }
        val configuration = findConfig(current.id)
            ?.takeIf { !RunConfigValidator.isGroup(it.definition) }
            ?: current
        return runOnDispatcher { restartFor(runId, configuration) }.await()
    }

    // Reads straight from the output retainer, not through the command loop.
    override suspend fun readOutput(
        runId: String,
        offset: Long,
        limit: Int,
    ): RunOutputResponse = outputs.requireRun(runId).read(offset, limit)

    // The flow is cold, so the run lookup and any 404 happen when it is collected, not when it is
    // returned.
    override fun followOutput(
        runId: String,
        offset: Long,
    ): Flow<RunOutputResponse> = flow {
        val state = outputs.requireRun(runId)
        emitAll(state.follow(offset))
    }

    // Appends text to the run's output with group as the stream name and the current clock value
    // as its time.
    override suspend fun acknowledge(
        runId: String,
        group: String,
        text: String,
    ) {
        outputs.retainOutput(
            outputs.requireRun(runId),
            listOf(
                OutputFragment(
                    stream = group,
                    at = clock(),
                    text = text,
                ),
            ),
        )
    }

    override suspend fun onProgress(
        runId: String,
        progress: Int,
    ) {
        runOnDispatcher { progressFor(runId, progress) }
    }

    // Exposes the session's live stats; markRunState sets finished to true when the run ends.
    override suspend fun watchStats(runId: String): StateFlow<RunStats> = runOnDispatcher { requireRun(runId).stats.asStateFlow() }

    override suspend fun getOutputStats(runId: String): RunOutputStats = outputs.requireRun(runId).stats

    // Uses NonCancellable so a caller's cancellation cannot leave shutdown half done; shutdownLock
    // keeps concurrent calls from overlapping.
    suspend fun shutdown() {
        withContext(scope.coroutineContext + NonCancellable) {
            shutdownLock.withLock {
                // A call after a successful shutdown returns without doing anything.
                if (closed.get()) return@withContext
                val stops = runOnDispatcher { stopAllRuns() }
                // The wait is graceMs + forceMs + drainMs + 5000 ms; with 5000, 2000 and 1000 it
                // waits up to 13000 ms.
                val results = withTimeoutOrNull(
                    (limits.graceMs + limits.forceMs + limits.drainMs + 5000).milliseconds,
                ) {
                    stops.awaitAll()
                } ?: throw RunFailure(409, "Some apps did not stop in time. Retry shutdown.")
                // On either failure closed stays false and the store stays open, so shutdown can
                // be called again.
                if (results.any { it.state == "stop_failed" }) {
                    throw RunFailure(409, "Some apps could not be stopped. Retry shutdown.")
                }
                // Taking folderLock ensures no store operation is still in progress when the store
                // is closed.
                folderLock.withLock { runInterruptible(Dispatchers.IO) { store.close() } }
                closed.set(true)
                commands.close()
                scope.cancel()
            }
        }
    }

    // Blocks the calling thread until shutdown ends; its RunFailure reaches the caller.
    override fun close() {
        runBlocking {
            shutdown()
        }
    }

    // buildRunPlan copies the listener list at each launch, so a factory added now affects only
    // runs launched afterwards.
    override fun attachListener(factory: RunSessionFactory) {
        listeners += factory
    }

    private fun checkAccepting() {
        if (!accepting.get()) throw RunFailure(409, "The runner is shutting down.")
    }

    // Runs the operation on the single command loop, so run state is only touched from there.
    internal suspend fun <T> runOnDispatcher(operation: () -> T): T {
        if (closed.get()) throw RunFailure(409, "The runner is closed.")
        // The result is a child of the scope's job, so cancelling the scope at shutdown also ends
        // callers still waiting. An Exception from the operation is rethrown to the caller from
        // await.
        val result = CompletableDeferred<T>(parent = scope.coroutineContext[Job])
        // The operation is a plain function and cannot suspend; anything slow inside it delays
        // every queued operation. It still runs if the caller is cancelled after send.
        commands.send {
            try {
                result.complete(operation())
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }
        }
        return result.await()
    }

    // Store access is serialized and runs on the IO dispatcher.
    private suspend fun <T> withFolderLock(operation: () -> T): T =
        folderLock.withLock {
            // Checked under the lock, so once shutdown starts even store reads fail with 409;
            // runInterruptible lets cancellation interrupt blocking store I/O.
            checkAccepting()
            runInterruptible(Dispatchers.IO, operation)
        }

    private suspend fun findConfig(configurationId: String): RunConfigurationResponse? =
        withFolderLock { store.find(configurationId) }

    // known is seeded with the saved runners' keys, and HashSet.add returns false for a key
    // already present. The filter therefore keeps the first suggestion per key, drops any that
    // match a saved runner, and favours heuristic suggestions over cached ones on ties.
    private fun suggestionsFor(context: ProjectContext): List<RunSuggestionResponse> {
        val known = runnableConfigs(context.root.toString())
            .map { RunSuggestionEngine.dedupKey(it.definition) }
            .toHashSet()
        val cached = suggestionCache[context.root.toString()] ?: emptyList()
        return (signatures.suggest(context) + cached).filter { known.add(RunSuggestionEngine.dedupKey(it.definition)) }
    }

    private fun runnableConfigs(root: String): List<RunConfigurationResponse> =
        store.list(root).filter { !RunConfigValidator.isGroup(it.definition) }

    // Finished runs removed by evictOldRuns no longer resolve and give 404.
    private fun requireRun(runId: String): RunSession =
        retainedRuns[runId] ?: throw RunFailure(404, "That run is no longer retained.")

    // Must run on the command loop. The limit counts active sessions of the same kind: with
    // activeRuns at 3 and three app runs active, a fourth app fails with 429, while Docker
    // observers are counted separately.
    private fun createRun(
        configuration: RunConfigurationResponse,
        environment: Map<String, String> = emptyMap(),
    ): RunSession {
        checkAccepting()
        val dockerRun = configuration.id.startsWith("docker:")
        val siblingCount = runsByConfig.keys.count { it.startsWith("docker:") == dockerRun }
        if (siblingCount >= if (dockerRun) limits.dockerObservers else limits.activeRuns) {
            throw RunFailure(
                429,
                "Only ${if (dockerRun) limits.dockerObservers else limits.activeRuns} ${
                    if (dockerRun) "Docker log observers" else "apps"
                } can run at once. Stop one first.",
            )
        }
        val runId = UUID.randomUUID().toString()
        // The session keeps the validated definition, and the command line and cwd come from it. A
        // root of "/w" with cwd "app/../api" resolves to "/w/api".
        val definition = RunConfigValidator.validateRequest(configuration.definition)
        val validated = configuration.copy(definition = definition)
        val run = RunResponse(
            id = runId,
            configId = configuration.id,
            root = configuration.root,
            name = definition.name,
            command = Collections.unmodifiableList(RunConfigValidator.commandLine(definition)),
            cwd = Path.of(configuration.root).resolve(definition.cwd).normalize().toString(),
            appUrl = definition.appUrl,
            state = "starting",
            createdAt = clock(),
        )
        runSeq++
        val state = RunSession(
            validated,
            run,
            outputs.createRun(runId, runSeq),
            host.begin(
                Work(
                    group = "runner",
                    name = definition.name,
                    root = configuration.root,
                    route = linkFactory(runId),
                ),
            ),
        )
        retainedRuns[runId] = state
        runsByConfig[configuration.id] = state
        // Any earlier run of this configuration still launching or draining leaves its ready
        // deferred here, and buildRunPlan waits on it.
        state.previousReady = completions.put(configuration.id, state.ready)
        publishRuns()
        // The run proceeds in the scope, off the loop, so other operations keep flowing while the
        // process lives.
        scope.launch {
            launchRun(state, environment)
        }
        return state
    }

    // Idempotent per configuration: an active run is returned as is, without any new check or
    // start.
    private fun ensureRun(
        configurationId: String,
        configuration: RunConfigurationResponse,
    ): RunResponse {
        runsByConfig[configurationId]?.let { return it.run }
        return createRun(configuration).run
    }

    // A pending restart returns its deferred, so the caller receives the replacement run;
    // otherwise the active or newly created run comes back already completed.
    private fun pendingRunFor(
        configurationId: String,
        configuration: RunConfigurationResponse,
    ): CompletableDeferred<RunResponse> {
        checkAccepting()
        val current = runsByConfig[configurationId]
        current?.restartDeferred?.takeIf { !it.isCompleted }?.let { return it }
        val run = current?.run ?: createRun(configuration).run
        return CompletableDeferred(run)
    }

    // One restart per session at a time, since a second call returns the same deferred. Only the
    // session that still owns its configuration may restart. A finished run is replaced at once;
    // an active one is stopped first, and markRunState then creates the replacement.
    private fun restartFor(
        runId: String,
        configuration: RunConfigurationResponse,
    ): CompletableDeferred<RunResponse> {
        checkAccepting()
        val state = requireRun(runId)
        state.restartDeferred?.takeIf { !it.isCompleted }?.let { return it }
        val pending = CompletableDeferred<RunResponse>()
        val owner = runsByConfig[state.configuration.id]
        if (owner != null && owner !== state) {
            throw RunFailure(409, "A newer run already owns this configuration. Restart that run instead.")
        }
        state.restartDeferred = pending
        state.savedConfiguration = configuration
        if (state.finished.isCompleted) {
            completeDeferred(state)
        } else {
            requestStop(state, "restart")
        }
        return pending
    }

    // Idempotent: a finished run returns its finished result, and a stop already under way returns
    // the same deferred.
    private fun requestStop(
        state: RunSession,
        reason: String,
    ): Deferred<RunResponse> {
        if (state.finished.isCompleted) return state.finished
        state.stopDeferred?.takeIf { !it.isCompleted }?.let { return it }
        val result = CompletableDeferred<RunResponse>()
        state.stopDeferred = result
        // A non-null stop reason marks the run as stopping, which progressFor, runSupervised and
        // runSuspend read.
        state.stopReason = reason
        state.run = state.run.copy(
            state = "stopping",
            stopReason = reason,
            message = null,
        )
        // trySend never suspends, which matters because this runs on the command loop.
        state.controlChannel.trySend(reason)
        publishRuns()
        return result
    }

    // Ignored for unknown, finished or stopping runs; otherwise the value is kept as exitCode and
    // "debug_exit" is sent on the control channel.
    private fun progressFor(
        runId: String,
        progress: Int,
    ) {
        val state = retainedRuns[runId] ?: return
        if (state.finished.isCompleted || state.stopReason != null) return
        state.exitCode = progress
        state.controlChannel.trySend("debug_exit")
    }

    // The limit is checked for the whole batch before any run is created, counting only
    // configurations without an active run. With activeRuns at 4, three running and two new, the
    // message asks to stop 1. Each new run still passes createRun's own check.
    private fun startRunsFor(configurations: List<RunConfigurationResponse>): List<RunResponse> {
        checkAccepting()
        val starting = configurations.count { runsByConfig[it.id] == null }
        val activeApps = runsByConfig.keys.count { !it.startsWith("docker:") }
        if (activeApps + starting > limits.activeRuns) {
            throw RunFailure(
                429,
                "${limits.activeRuns} apps can run at once and $activeApps are running. Stop ${activeApps + starting - limits.activeRuns} first.",
            )
        }
        return configurations.map { runsByConfig[it.id]?.run ?: createRun(it).run }
    }

    private fun stopRunsFor(members: List<RunConfigurationResponse>): List<Deferred<RunResponse>> =
        members.mapNotNull { runsByConfig[it.id] }.map { requestStop(it, "user") }

    // Clearing accepting first makes every createRun queued after this fail. Failing pending
    // restarts makes markRunState skip starting their replacements.
    private fun stopAllRuns(): List<Deferred<RunResponse>> {
        accepting.set(false)
        return runsByConfig.values.toList().map { session ->
            session.restartDeferred?.completeExceptionally(RunFailure(409, "The runner is shutting down."))
            requestStop(session, "shutdown")
        }
    }

    // An unknown id does nothing. Removing a from a group of [a, b] saves [b], while a group of
    // [a] alone is deleted.
    private fun deleteConfiguration(configurationId: String) {
        val configuration = store.find(configurationId) ?: return
        store.delete(configurationId)
        for (group in groupsContaining(configurationId, configuration.root)) {
            val launch = group.definition.launch
            val members = launch.members - configurationId
            if (members.isEmpty()) store.delete(group.id)
            else store.save(
                group.copy(
                    definition = group.definition.copy(
                        launch = launch.copy(members = members)
                    ),
                    updatedAt = clock(),
                )
            )
        }
    }

    // Every id must belong to this workspace. Duplicates keep their first position, so [c, a, c]
    // gives c 0 and a 1; unlisted configurations keep their positions, and unchanged ones are not
    // saved again.
    private fun arrangeFor(
        path: Path,
        configurationIds: List<String>,
    ): List<RunConfigurationResponse> {
        val workspace = RunConfigValidator.resolveWorkspaceRoot(path).toString()
        val configurations = store.list(workspace).associateBy(RunConfigurationResponse::id)
        if (configurationIds.any { it !in configurations }) {
            throw RunFailure(400, "Only this folder's runners can be arranged here.")
        }
        configurationIds.distinct().forEachIndexed { position, configurationId ->
            val configuration = configurations.getValue(configurationId)
            if (configuration.position != position) {
                store.save(configuration.copy(position = position))
            }
        }
        return store.list(workspace)
    }

    private fun groupsContaining(
        configurationId: String,
        root: String,
    ): List<RunConfigurationResponse> = store.list(root).filter {
        RunConfigValidator.isGroup(it.definition) && configurationId in it.definition.launch.members
    }

    internal fun publishRuns() {
        runsState.value = retainedRuns.values.map(RunSession::run).asReversed()
    }

    // Keeps at most limits.completedRuns finished runs, dropping the oldest first with their
    // output: with a limit of 2 and 5 finished, 3 go. Active runs are never evicted here.
    private fun evictOldRuns() {
        val finished = retainedRuns.values.filter { it.finished.isCompleted }
        finished
            .take((finished.size - limits.completedRuns).coerceAtLeast(0))
            .forEach { old ->
                retainedRuns.remove(old.run.id)
                outputs.removeRun(old.run.id)
            }
    }

    // The finally releases a later run of this configuration waiting in buildRunPlan. The
    // two-argument remove leaves a newer run's entry in place.
    private suspend fun launchRun(state: RunSession, environment: Map<String, String>) {
        var plan: RunChain? = null
        try {
            plan = buildRunPlan(state)
            runSupervised(state, environment, plan)
        } catch (e: Exception) {
            // A failure before the process started, such as the store refusing during shutdown,
            // still ends the run, as a failed launch.
            if (e is CancellationException || state.finished.isCompleted) throw e
            outputs.closeOutput(state.store)
            // The failed outcome is recorded on the loop, then reported to the listener chain if
            // one was built.
            reportFinish(plan, runOnDispatcher { launchFailed(this, state, e) })
        } finally {
            state.ready.complete(Unit)
            completions.remove(state.configuration.id, state.ready)
        }
    }

    // Returns null when no listener applies. Silent listeners apply only when the configuration is
    // saved, so the store is read only if one of them exists; Docker observers and unsaved
    // startRun requests get only non-silent listeners.
    private suspend fun buildRunPlan(state: RunSession): RunChain? {
        val current = listeners.toList()
        if (current.isEmpty()) return null
        val saved = if (current.any { it.isSilent() }) findConfig(state.configuration.id) != null else false
        val selected = current.filter { saved || !it.isSilent() }
        if (selected.isEmpty()) return null
        // Give the previous run of this configuration time to finish draining first.
        state.previousReady?.let { previous ->
            withTimeoutOrNull(limits.drainMs.milliseconds + 5000.milliseconds) {
                previous.await()
            }
        }
        return runInterruptible(Dispatchers.IO) {
            RunChain.create(selected, state.configuration, state.run)
        }
    }

    private suspend fun runSupervised(
        state: RunSession,
        environment: Map<String, String>,
        plan: RunChain?,
    ) {
        // Gradle runs sharing a build key wait for the slot. A stop while waiting ends the run as
        // stopped without starting a process, with the reason defaulting to "user".
        supervisorScope {
            val buildKey = buildSlots.buildKey(state.configuration)
            if (buildKey != null && !waitForBuildSlot(state, buildKey)) {
                outputs.closeOutput(state.store)
                val stopped = runOnDispatcher {
                    markRunState(state, "stopped", null, state.stopReason ?: "user", null)
                    state.run
                }
                reportFinish(plan, stopped)
                return@supervisorScope
            }
            // The slot is released once the watcher sees the task header or the process ends,
            // whichever comes first, so a queued build can start before this process exits.
            val buildDone = CompletableDeferred<Unit>()
            if (buildKey != null) {
                val tasks = GradleRunSupport.gradleTasks(state.configuration.definition.launch.args)
                val watcher = launch { GradleRunSupport.awaitTaskHeader(state.store.follow(0L), tasks) }
                watcher.invokeOnCompletion { buildDone.complete(Unit) }
                // Cancels a watcher still following output after the process ends; otherwise
                // supervisorScope would keep waiting on it.
                buildDone.invokeOnCompletion { watcher.cancel() }
                // Launched in the manager's scope so the release is not tied to this
                // supervisorScope.
                scope.launch {
                    buildDone.await()
                    buildSlots.release(buildKey)
                }
            }
            try {
                runProcess(state, environment, plan)
            } finally {
                buildDone.complete(Unit)
            }
        }
    }

    // Waits for the folder's Gradle build slot; false when the run was stopped while waiting.
    private suspend fun waitForBuildSlot(state: RunSession, buildKey: String): Boolean = coroutineScope {
        if (buildSlots.isBusy(buildKey)) {
            outputs.retainOutput(
                state.store,
                listOf(
                    OutputFragment(
                        stream = "stdout",
                        at = clock(),
                        text = "Waiting for the other Gradle build in this folder to finish building\u2026\n",
                    ),
                ),
            )
        }
        // select returns on whichever comes first: the slot or a message on the control channel.
        val acquire = async { buildSlots.acquire(buildKey) }
        val stopped = select<Boolean> {
            acquire.onAwait { false }
            state.controlChannel.onReceive { true }
        }
        // The select consumed the stop message, but the reason is already kept in stopReason.
        if (!stopped) return@coroutineScope true
        // If the slot was acquired just before the cancel, acquire is not cancelled and still
        // holds the slot, so it is released here.
        acquire.cancelAndJoin()
        if (!acquire.isCancelled) buildSlots.release(buildKey)
        false
    }

    private suspend fun runProcess(
        state: RunSession,
        environment: Map<String, String>,
        plan: RunChain?,
    ) {
        supervisorScope { runSuspend(this, plan, state, environment) }
    }

    // NonCancellable lets the listener chain learn the outcome even while the run's coroutine is
    // being cancelled; the call runs on the IO dispatcher.
    internal suspend fun reportFinish(
        plan: RunChain?,
        outcome: RunResponse,
    ) {
        plan?.let {
            withContext(NonCancellable + Dispatchers.IO) {
                it.onResponse(outcome)
            }
        }
    }

    // Must run on the command loop. "stopped" cancels the work entry, "exited" reports success,
    // and any other state counts as a failure, using the message or the exit code.
    internal fun markRunState(
        state: RunSession,
        outcomeState: String,
        exitCode: Int?,
        stopReason: String?,
        message: String?,
    ) {
        state.stats.value = state.stats.value.copy(finished = true)
        // The stored message is cut to its first 1,000 characters.
        state.run = state.run.copy(
            state = outcomeState,
            finishedAt = clock(),
            exitCode = exitCode,
            stopReason = stopReason,
            message = message?.take(1_000),
        )
        when (outcomeState) {
            "stopped" -> state.handler.cancel()
            "exited" -> state.handler.exited("Exited with code 0.")
            else -> state.handler.failed(message ?: "Exited with code $exitCode.")
        }
        // The two-argument remove frees the key only if this session still owns it. It happens
        // before the restart below so createRun does not count this session toward the limit.
        runsByConfig.remove(state.configuration.id, state)
        state.finished.complete(state.run)
        evictOldRuns()
        publishRuns()
        // Stop waiters and the restart are handled last, after the run is finished, evicted and
        // published.
        state.stopDeferred?.complete(state.run)
        state.restartDeferred
            ?.takeIf { !it.isCompleted }
            ?.also { completeDeferred(state) }
    }

    // A restart that cannot start, for example during shutdown or at the run limit, fails its
    // deferred and does not throw into markRunState.
    private fun completeDeferred(state: RunSession) {
        val pending = state.restartDeferred ?: return
        try {
            checkAccepting()
            pending.complete(createRun(state.savedConfiguration ?: state.configuration).run)
        } catch (e: Exception) {
            pending.completeExceptionally(e)
        }
    }

    // Starts a run unless another run already owns the configuration.
    private fun runWithEnvFor(
        configurationId: String,
        busyMessage: String,
        configuration: RunConfigurationResponse,
        environment: Map<String, String>,
    ): RunResponse {
        // Unlike ensureRun this refuses instead of returning the active run, so the caller never
        // gets back a run started with a different environment.
        if (runsByConfig.containsKey(configurationId)) throw RunFailure(409, busyMessage)
        return createRun(configuration, environment).run
    }
}

/**
 * Module-internal accessors expose the manager's internal members as plain functions.
 */
internal fun historyOf(m: RunManager) = m.history
internal fun sinkOf(m: RunManager) = m.outputs
internal fun limitsOf(m: RunManager) = m.limits
internal fun clockOf(m: RunManager) = m.clock
internal fun refreshRuns(m: RunManager) = m.publishRuns()
/**
 * Follows the same rules as runOnDispatcher: the operation runs on the command loop and its
 * Exception is rethrown.
 */
internal suspend fun <T> runOnDispatcherFor(m: RunManager, operation: () -> T): T = m.runOnDispatcher(operation)
internal suspend fun reportFinishFor(m: RunManager, chain: RunChain?, run: RunResponse) = m.reportFinish(chain, run)
/**
 * Calls markRunState directly, so it must be invoked from an operation on the command loop.
 */
internal fun finishRunFor(m: RunManager, session: RunSession, status: String, exitCode: Int?, stopReason: String?, message: String?) =
    m.markRunState(session, status, exitCode, stopReason, message)
