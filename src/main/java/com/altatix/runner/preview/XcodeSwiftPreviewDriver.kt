package com.altatix.runner.preview

import com.altatix.client.response.SwiftPreviewInspectResponse
import com.altatix.process.ProcessSpec
import app.runner.KeyedMutex
import app.runner.PreviewBuilder
import app.runner.PreviewServer
import app.runner.ProcessExecutor
import app.runner.LocalProcessExecutor
import app.runner.ProjectContext
import app.runner.RunEventWriter
import app.runner.SwiftPreviewInspector
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hosts SwiftUI previews: builds the workspace's app bundle, installs and launches it in an iOS
 * Simulator with the preview shim injected, and forwards the preview to the page.
 *
 * Owns every cross-session resource:
 *  - the shim provider -- [provideShim];
 *  - the preview builder and the bundle-lease table;
 *  - every attached session, so [close] can shut them down.
 */
class XcodeSwiftPreviewDriver(
    private val inspector: SwiftPreviewInspector = SwiftPreviewInspector(),
    internal val processes: ProcessExecutor = LocalProcessExecutor(),
    turns: KeyedMutex = KeyedMutex(),
    private val provideShim: suspend () -> Path,
    /** Bundle-lease release grace. */
    internal val teardownGraceMs: Long = 5_000,
) : AutoCloseable {

    /**
     * Production wiring: the shim comes from a [PreviewShimCompiler] under [cacheDir].
     */
    constructor(
        cacheDir: Path,
        inspector: SwiftPreviewInspector = SwiftPreviewInspector(),
        processes: ProcessExecutor = LocalProcessExecutor(),
        turns: KeyedMutex = KeyedMutex(),
    ) : this(inspector, processes, turns, provideShim = PrepareShim(PreviewShimCompiler(cacheDir, processes))::prepareShim)

    private val builder = PreviewBuilder(processes, turns)
    private val bundleLeases = ConcurrentHashMap<String, BundleLease>()
    private val sessions = ConcurrentHashMap.newKeySet<PagePublisher>()

    // A supervised scope for work that outlives a session, e.g. the deferred bundle teardown,
    // which must still run after the last preview has closed.
    private val driverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun inspect(
        path: String,
        project: ProjectContext,
        previewsOnly: Boolean,
    ): SwiftPreviewInspectResponse = inspector.inspect(path, project, previewsOnly)

    suspend fun attach(
        attach: SwiftPreviewAttach,
        resolveProject: suspend () -> ProjectContext?,
        events: suspend (SwiftPreviewEvent) -> Unit,
    ): RunEventWriter {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val session = PagePublisher(attach, resolveProject, events, scope)
        sessions.add(session)
        session.start()
        return session
    }

    override fun close() {
        // Iterates over a copy because each close() removes itself from sessions. runCatching
        // keeps one failing session from stopping the others.
        sessions.toList().forEach { runCatching { it.close() } }
        // Cancelled only after the sessions close, since their closes launch teardown delays on
        // this scope.
        driverScope.cancel()
    }

    /** The leased bundle on one (simulator, app): how many previews run behind it and its teardown generation. */
    internal data class BundleLease(
        val active: AtomicInteger = AtomicInteger(0),
        val generation: AtomicLong = AtomicLong(0),
    )

    /** One attached preview session; input is forwarded to the running preview. */
    internal inner class PagePublisher(
        attach: SwiftPreviewAttach,
        private val resolveProject: suspend () -> ProjectContext?,
        internal val eventHandler: suspend (SwiftPreviewEvent) -> Unit,
        private val scope: CoroutineScope,
    ) : RunEventWriter {
        private val filePath = attach.path
        private val scheme = attach.scheme
        private val simulatorId = attach.simulatorId

        /**
         * The previewed entry. Updated in place by [configure] and read again when the preview
         * launches.
         */
        @Volatile private var index = attach.index
        /**
         * These are volatile because configure writes them from the caller while startPreview reads
         * them on an IO thread.
         */
        @Volatile private var line = attach.line
        @Volatile private var kind = attach.kind
        @Volatile private var title = attach.title
        @Volatile private var appearance = attach.appearance

        // The page's rendered size, taken from the shim's META line; 393x852 until then.
        @Volatile private var width = 393
        @Volatile private var height = 852

        @Volatile private var server: PreviewServer? = null

        fun updateWidth(w: Int) { width = w }

        fun updateHeight(h: Int) { height = h }

        /** The booted simulator and host app this session holds a [bundleLeases] reference on. */
        @Volatile private var leaseDeviceId: String? = null
        @Volatile private var leaseBundleId: String? = null
        @Volatile private var leaseHeld = false
        private val mutex = Mutex()
        /**
         * job is only read and written while holding mutex.
         */
        private var job: Job? = null

        fun start() {
            // Detached, so attach() returns without waiting for the build.
            scope.launch { restart(reuse = false) }
        }

        override suspend fun sendPointer(kind: String, x: Double, y: Double) {
            // Input is dropped while no preview server is connected.
            server?.sendJson(mapOf("type" to "pointer", "kind" to kind, "x" to x, "y" to y))
        }

        override suspend fun sendWheel(x: Double, y: Double, dx: Double, dy: Double) {
            server?.sendJson(mapOf("type" to "wheel", "x" to x, "y" to y, "dx" to dx, "dy" to dy))
        }

        override suspend fun sendKey(down: Boolean, key: String) {
            server?.sendJson(mapOf("type" to "key", "down" to down, "key" to key))
        }

        override suspend fun sendMessage(text: String) {
            server?.sendJson(mapOf("type" to "text", "text" to text))
        }

        /**
         * Updates the previewed entry; a running preview is reconfigured in place over its socket.
         */
        override suspend fun configure(index: Int, line: Int, kind: String, title: String, appearance: String) {
            this.index = index
            this.line = line
            this.kind = kind
            this.title = title
            this.appearance = appearance
            // With no server, the values are only stored and are used by the next launch's
            // environment.
            val s = server ?: return
            s.sendJson(mapOf(
                "type" to "configure",
                "file" to filePath,
                "index" to index,
                "line" to line,
                "kind" to kind,
                "title" to title,
                "appearance" to appearance,
            ))
        }

        /**
         * A restart with reuse = true, which is passed through to prepareBundle.
         */
        override suspend fun reload() {
            restart(reuse = true)
        }

        override fun close() {
            sessions.remove(this)
            server?.close()
            server = null
            val deviceId = leaseDeviceId
            val bundleId = leaseBundleId
            // The flag is read and cleared before the scope is cancelled, so a second close() sees
            // held == false and releases nothing.
            val held = leaseHeld
            leaseHeld = false
            // Cancelling the session scope stops any startPreview in flight, along with its frame
            // and meta collection.
            scope.cancel()
            if (held && deviceId != null && bundleId != null) releaseLease(deviceId, bundleId)
        }

        /** Drops this session's reference; once no preview uses the bundle, it is released after a grace. */
        private fun releaseLease(deviceId: String, bundleId: String) {
            // The key is "deviceId:bundleId". The generation is read after the decrement, and a
            // later acquire bumps it, so the delayed removal only runs if no acquire came in
            // during the grace and the count is still zero.
            val lease = bundleLeases.computeIfAbsent("$deviceId:$bundleId") { BundleLease() }
            val remaining = lease.active.updateAndGet { maxOf(0, it - 1) }
            // A later acquire bumps the generation, which stops the pending release.
            val generation = lease.generation.get()
            if (remaining == 0) {
                driverScope.launch {
                    // After the grace, an unused lease's app is terminated.
                    PostDelayTerminate(this@XcodeSwiftPreviewDriver, lease, generation, deviceId, bundleId).run()
                    // The two-argument remove drops the entry only while it still maps to this
                    // lease object, so a lease created for the same key in the meantime stays
                    // in the table.
                    if (lease.generation.get() == generation && lease.active.get() == 0) bundleLeases.remove("$deviceId:$bundleId", lease)
                }
            }
        }

        /** Takes this session's reference on the bundle once; every call bumps the generation. */
        private fun acquireLease(deviceId: String, bundleId: String) {
            // A restart on another simulator or bundle releases the reference on the old one.
            if (leaseHeld && (leaseDeviceId != deviceId || leaseBundleId != bundleId)) {
                leaseHeld = false
                releaseLease(leaseDeviceId!!, leaseBundleId!!)
            }
            val lease = bundleLeases.computeIfAbsent("$deviceId:$bundleId") { BundleLease() }
            // Every acquire bumps the generation, including a re-acquire by the same session on
            // restart, and this cancels a teardown that is still waiting out its grace.
            lease.generation.incrementAndGet()
            // leaseHeld makes a session count once in active, however many times it restarts.
            if (!leaseHeld) {
                lease.active.incrementAndGet()
                leaseHeld = true
            }
            leaseDeviceId = deviceId
            leaseBundleId = bundleId
        }

        /** Cancels any build in flight and builds, installs and launches again; emits failures as pages. */
        private suspend fun restart(reuse: Boolean) {
            mutex.withLock {
                // The mutex serialises start() and reload(). The previous job is joined before its
                // server is closed, so two startPreview runs never overlap on this session.
                job?.cancelAndJoin()
                server?.close()
                server = null
                // Failures are shown as an error page; nobody awaits [job].
                job = scope.launch {
                    try {
                        startPreview(reuse)
                    } catch (t: Throwable) {
                        // Cancellation is not a preview failure.
                        if (t !is CancellationException) {
                            emitError("Preview error", t.message ?: "Swift preview failed to start.")
                        }
                    }
                }
            }
        }

        /** Builds (via [PreviewBuilder]), boots a simulator, installs and launches the preview, then bridges frames to the page. */
        private suspend fun startPreview(reuse: Boolean) {
            val project = resolveProject()
            if (project == null) {
                // The page title is the file name: "Sources/Views/Card.swift" gives "Card.swift",
                // and a path with no '/' is used whole.
                emitError(filePath.substringAfterLast('/'), "Open a workspace folder to preview SwiftUI views.")
                return
            }
            // runInterruptible lets a restart or close interrupt the blocking read. The read is
            // capped at 2_097_152 bytes (2 MiB), and a null result gives no entries.
            val entries = runInterruptible(Dispatchers.IO) {
                project.readText(filePath, 2_097_152L)?.let { SwiftPreviews.findPreviews(it) } ?: emptyList()
            }
            // The stored line, kind and title are refreshed from the file as it is now. If index
            // is out of range, the values already held are kept.
            entries.getOrNull(index)?.let { line = it.line; kind = it.kind; title = it.title }
            val targets = runInterruptible(Dispatchers.IO) { inspector.findTargets(filePath, project) }
            // Prefer the requested scheme; otherwise the first runnable target.
            val target = scheme?.let { requested -> targets.firstOrNull { it.scheme == requested } } ?: targets.firstOrNull()
            if (target == null) {
                emitError(filePath.substringAfterLast('/'),
                    "No runnable iOS app scheme was found in this workspace to host SwiftUI previews.")
                return
            }

            val devices = inspector.listDevices()
            // A requested simulator id that is not listed falls back to pickDevice, just like no
            // request.
            val device = simulatorId?.let { wanted -> devices.firstOrNull { it.id == wanted } }
                ?: inspector.pickDevice(devices, target.minimumIos)
            if (device == null) {
                emitError(target.scheme, "No compatible iOS Simulator is available. Install an iOS Simulator runtime in Xcode.")
                return
            }

            // Builds the bundle, reporting progress through [emitPage].
            val (bundlePath, bundleId) = builder.prepareBundle(filePath, target, device, project, reuse, ::emitPage) ?: return
            val shim = provideShim()

            if (!device.booted) {
                emitPage("Starting ${device.name}…", progress = true, message = null)
                // bootstatus with -b boots the device if needed and waits until the boot finishes.
                val boot = processes.run(
                    ProcessSpec(listOf("xcrun", "simctl", "bootstatus", device.id, "-b"), mergeErrorStream = true),
                    timeout = 3.minutes,
                )
                if (!boot.ok) {
                    emitError(target.scheme, "Failed to boot ${device.name}: ${boot.output.trim()}")
                    return
                }
            }
            val install = processes.run(
                ProcessSpec(listOf("xcrun", "simctl", "install", device.id, bundlePath.toString()), mergeErrorStream = true),
                timeout = 2.minutes,
            )
            if (!install.ok) {
                emitError(target.scheme, "Failed to install preview bundle on ${device.name}: ${install.output.trim()}")
                return
            }

            val server = PreviewServer()
            // Published before the launch, so input and configure calls made after this point reach
            // this server.
            this.server = server
            // Hold a reference on the bundle while this preview runs.
            acquireLease(device.id, bundleId)
            // simctl hands SIMCTL_CHILD_ variables to the launched app: the shim library and how it
            // connects back to [server].
            val env = mapOf(
                "SIMCTL_CHILD_DYLD_INSERT_LIBRARIES" to shim.toString(),
                "SIMCTL_CHILD_WTFCODE_PREVIEW_PORT" to server.port.toString(),
                "SIMCTL_CHILD_WTFCODE_PREVIEW_TOKEN" to server.token,
                "SIMCTL_CHILD_WTFCODE_PREVIEW_FILE" to filePath,
                "SIMCTL_CHILD_WTFCODE_PREVIEW_LINE" to line.toString(),
                "SIMCTL_CHILD_WTFCODE_PREVIEW_INDEX" to index.toString(),
                "SIMCTL_CHILD_WTFCODE_PREVIEW_KIND" to kind,
                "SIMCTL_CHILD_WTFCODE_PREVIEW_TITLE" to title,
                "SIMCTL_CHILD_WTFCODE_PREVIEW_APPEARANCE" to appearance,
            )
            // Replaces an instance of the app that is already running.
            val launch = processes.run(ProcessSpec(
                listOf("xcrun", "simctl", "launch", "--terminate-running-process", device.id, bundleId),
                env = env,
                mergeErrorStream = true,
            ), timeout = 45.seconds)
            // The launch values are read here, so a configure call before this point is applied at
            // launch rather than over the socket.
            if (!launch.ok) {
                server.close()
                emitError(target.scheme, "Failed to launch preview in ${device.name}: ${launch.output.trim()}")
                return
            }

            // The shim must connect back with the port and token from env within 20 seconds.
            if (!server.awaitReady(20_000)) {
                server.close()
                emitError(target.scheme, "Preview process launched in ${device.name} without connecting back within 20s.")
                return
            }

            val schemeLabel = "${target.scheme} · ${device.name}"
            // The shim's messages are forwarded alongside the frames.
            val meta = scope.launch { CollectMetaLoop(server, this@PagePublisher, schemeLabel).run() }
            try {
                // The first frame replaces the progress page. Collection then continues until the
                // job is cancelled, and that keeps this preview running.
                server.frameFlow.collect(ByteEmitter(this@PagePublisher, schemeLabel, server))
            } finally {
                // Stopped together with the frame collection.
                meta.cancel()
            }
        }

        /** Emits a page event for this preview. */
        internal suspend fun emitPage(
            pageTitle: String,
            progress: Boolean,
            message: String?,
        ) {
            // width and height are 393x852 until the first META arrives, so progress and error
            // pages use that size.
            eventHandler(SwiftPreviewEvent.Page(filePath, pageTitle, progress, message, width, height))
        }

        private suspend fun emitError(pageTitle: String, message: String) {
            emitPage(pageTitle, progress = false, message = message)
        }
    }
}
