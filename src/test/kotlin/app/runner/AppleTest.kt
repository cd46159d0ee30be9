/*
 * Exercises the Apple toolchains end to end: suggestions from Xcode projects, XcodeGen specs and
 * Tuist manifests, simulator and device listing, SwiftUI preview discovery, inspection and live
 * previews, and the preview socket server. Each test writes a project into a temp folder with
 * `project` and gets suggestions from a fresh `RunManager`. It runs the generated shell scripts
 * with `bash` under a temp HOME, then checks the script text, the output and the calls logged.
 * `stubData` writes the default rows before each test and points `user.home` at the temp home;
 * `restoreHome` puts the old value back afterward.
 */
package app.runner

import com.altatix.client.response.RunDeviceResponse
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.client.response.SwiftPreviewEntryResponse
import com.altatix.client.response.SwiftPreviewInspectResponse
import com.altatix.runner.preview.PreviewWindowMeta
import com.altatix.runner.preview.SwiftPreviewAttach
import com.altatix.runner.preview.SwiftPreviewEvent
import com.altatix.runner.preview.SwiftPreviews
import com.altatix.runner.preview.XcodeSwiftPreviewDriver
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

// Jobs run through stubs/ (first on the tests' PATH): xcrun, xcodebuild, … read the data files this test
// writes to $STUB_DATA, keep their state in $STUB_STATE and append each call to $STUB_LOG (see pom.xml).
class AppleTest {
    @TempDir lateinit var tmp: Path
    /**
     * `Path.of` throws on a null string, so both variables must be set for the class to be built.
     */
    private val data = Path.of(System.getenv("STUB_DATA"))
    private val stubLog = Path.of(System.getenv("STUB_LOG"))
    /**
     * `tmp` is injected after construction, so `home` is a getter; a plain property would touch
     * `tmp` before it is set.
     */
    private val home get() = tmp.resolve("home")
    /**
     * Read at construction, before `stubData` changes `user.home`.
     */
    private val savedHome = System.getProperty("user.home")

    /**
     * The iPad is the only booted simulator in the default rows.
     */
    private val ipad = "22222222-2222-4222-8222-222222222222"
    private val sims = listOf(
        "11111111-1111-4111-8111-111111111111|iPhone 15|17.2|Shutdown",
        "$ipad|iPad Air 11-inch (M2)|17.2|Booted",
        "33333333-3333-4333-8333-333333333333|iPhone 16|18.0|Shutdown",
    )
    /**
     * The expected listing order: booted first, then the newest iOS, then iPhone before iPad.
     */
    private val simDevices = listOf(
        RunDeviceResponse(ipad, "iPad Air 11-inch (M2)", "iOS 17.2", "17.2", "iPad", booted = true),
        RunDeviceResponse("33333333-3333-4333-8333-333333333333", "iPhone 16", "iOS 18.0", "18.0", "iPhone"),
        RunDeviceResponse("11111111-1111-4111-8111-111111111111", "iPhone 15", "iOS 17.2", "17.2", "iPhone"),
    )

    /**
     * One application target, Demo, with only a Debug configuration: SDKROOT iphoneos, a 17.0
     * minimum, and `PRODUCT_NAME` "$(TARGET_NAME)"; `${'$'}` writes a literal dollar sign into the
     * string.
     */
    private val pbxproj = """
        // !${'$'}*UTF8*${'$'}!
        { archiveVersion = 1; objectVersion = 56; objects = {
          A1 /* Demo */ = { isa = PBXNativeTarget; buildConfigurationList = B1; name = Demo;
                            productType = "com.apple.product-type.application"; };
          B1 = { isa = XCConfigurationList; buildConfigurations = ( C1 /* Debug */ ); };
          C1 = { isa = XCBuildConfiguration; name = Debug; buildSettings = { IPHONEOS_DEPLOYMENT_TARGET = 17.0;
                 PRODUCT_NAME = "${'$'}(TARGET_NAME)"; SDKROOT = iphoneos; }; };
          P1 = { isa = PBXProject; targets = ( A1 ); };
        }; rootObject = P1; }
    """.trimIndent()

    private val cardView = """
        import SwiftUI

        struct CardView: View {
            var body: some View { Text("Card") }
        }

        #Preview("Dark mode") {
            CardView().preferredColorScheme(.dark)
        }

        #Preview {
            CardView()
        }

        struct CardView_Previews: PreviewProvider {
            static var previews: some View { CardView() }
        }
    """.trimIndent() + "\n"
    private val cardPreviews = listOf(
        SwiftPreviewEntryResponse(0, "Dark mode", 7, "macro"),
        SwiftPreviewEntryResponse(1, "Preview 2", 11, "macro"),
        SwiftPreviewEntryResponse(2, "CardView_Previews", 15, "provider"),
    )

    @BeforeTest
    fun stubData() {
        stub(simulators = sims)
        System.setProperty("user.home", home.toString())
    }

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", savedHome)
    }

    /**
     * Each list becomes one file in `$STUB_DATA` with one row per line; the last field of a
     * products row is used as a build error in the failed-build test.
     */
    private fun stub(
        simulators: List<String> = emptyList(),
        devices: List<String> = emptyList(),
        products: List<String> = listOf("Demo|Demo.app|dev.demo.Demo|Demo|", "App|App.app|dev.demo.App|App|", "Tool|Tool||Tool|"),
        sdk: String = "17.2",
    ) {
        // Clearing the state undoes earlier changes, such as the iPhone booted by the live preview
        // test.
        Path.of(System.getenv("STUB_STATE")).toFile().deleteRecursively()
        Files.createDirectories(data)
        Files.deleteIfExists(stubLog)
        mapOf("simulators" to simulators, "devices" to devices, "products" to products, "sdk-version" to listOf(sdk))
            .forEach { (name, rows) -> Files.writeString(data.resolve(name), rows.joinToString("") { "$it\n" }) }
    }

    private fun project(vararg files: Pair<String, String>): ProjectContext {
        // The real path is used so that paths in scripts and logs, and the hashed DerivedData key,
        // match `ctx.root`.
        val root = tmp.resolve("ws").also(Files::createDirectories).toRealPath()
        for ((path, text) in files) {
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text)
        }
        // The file list is exactly the written paths, so no other file is seen by the toolchains.
        return ProjectContext(root, files.map { it.first })
    }

    private fun demo(vararg more: Pair<String, String>) =
        project("Demo.xcodeproj/project.pbxproj" to pbxproj, "Sources/CardView.swift" to cardView, *more)

    private fun suggest(ctx: ProjectContext): List<RunSuggestionResponse> = runBlocking {
        // `use` closes the manager after the one call.
        RunManager.create(Files.createDirectories(tmp.resolve("store"))).use { it.suggestOptions(ctx.root, ctx.files) }
    }

    /**
     * The first eight hex characters of the SHA-256, used to match the ending of the DerivedData
     * folder name.
     */
    private fun sha8(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(8)

    /** Runs a generated script as a run would (bash: dash lacks pipefail), in its cwd, HOME = the test's. */
    private fun bash(ctx: ProjectContext, script: String, cwd: String, env: Map<String, String>, expectExit: Int = 0): String {
        // Merging stderr into stdout means a failed run's messages appear in the assertion text.
        val builder = ProcessBuilder("bash", "-c", script).directory(ctx.root.resolve(cwd).toFile()).redirectErrorStream(true)
        // HOME is added last, so it overrides any HOME in `env`.
        builder.environment() += env + ("HOME" to home.toString())
        val process = builder.start()
        val out = process.inputStream.readAllBytes().decodeToString()
        assertEquals(expectExit, process.waitFor(), out)
        return out
    }

    private fun run(ctx: ProjectContext, suggestion: RunSuggestionResponse) =
        bash(ctx, suggestion.definition.launch.command!!, suggestion.definition.cwd, suggestion.definition.env)

    /**
     * No log file means no call was made yet.
     */
    private fun logged() = if (Files.exists(stubLog)) Files.readAllLines(stubLog) else emptyList()

    private suspend fun until(what: String, seconds: Int = 30, check: () -> Boolean) {
        // Polls every 50 ms, then fails by name once `seconds` have passed.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!check()) {
            if (System.nanoTime() > end) fail("timed out waiting for $what")
            delay(50)
        }
    }

    // ---- Jobs ----

    @Test
    fun `an Xcode project suggests its iOS app with the eight Xcode actions, and the script installs and launches it`() {
        val ctx = demo()
        val suggestion = suggest(ctx).single()
        assertEquals(listOf("xcode", "Xcode", "Demo.xcodeproj/project.pbxproj", "Xcode iOS app target, on a simulator or a connected iPhone"),
            listOf(suggestion.toolchainId, suggestion.toolchainName, suggestion.source, suggestion.reason))
        val definition = suggestion.definition
        assertEquals(listOf("Demo: Demo", ".", "xcode", "shell", "/bin/sh"), listOf(definition.name, definition.cwd, definition.toolchain, definition.launch.mode, definition.launch.shell))
        assertEquals(mapOf("SIMCTL_CHILD_NSUnbufferedIO" to "YES", "SIMCTL_CHILD_OS_ACTIVITY_DT_MODE" to "YES",
            "DEVICECTL_CHILD_NSUnbufferedIO" to "YES", "DEVICECTL_CHILD_OS_ACTIVITY_DT_MODE" to "YES", "SIMULATOR_MIN_OS" to "17.0"), definition.env)
        val script = definition.launch.command!!
        // The DerivedData folder name ends with the hash of "<root>/Demo.xcodeproj", the project's
        // key.
        assertTrue(Regex("derived=\"\\\$HOME/Library/Developer/Xcode/DerivedData/[a-z]+-Demo-${sha8("${ctx.root}/Demo.xcodeproj")}\"").containsMatchIn(script), script)
        // There is no workspace, so the build uses `-project`, and the device comes from the
        // script's `$device`.
        assertTrue("xcodebuild -project Demo.xcodeproj -scheme Demo -configuration Debug -destination \"id=\$device\" \$signing -derivedDataPath \"\$derived\" build 2>&1 | awk" in script)
        assertFalse("generate" in script)

        val actions = suggestion.actions
        assertEquals(listOf("build", "test", "clean", "delete-derived", "reset-packages", "resolve-packages", "update-packages", "open-xcode"), actions.keys.toList())
        assertEquals(listOf("build", "test", "clean", "delete derived data", "reset package caches", "resolve package versions", "update packages", "open in Xcode")
            .map { "Demo: Demo ($it)" }, actions.values.map { it.name })
        actions.values.forEach {
            // Actions carry the plain variable names, without the SIMCTL_CHILD_ and
            // DEVICECTL_CHILD_ prefixes of the run.
            assertEquals(listOf(".", "xcode", mapOf("NSUnbufferedIO" to "YES", "SIMULATOR_MIN_OS" to "17.0")), listOf(it.cwd, it.toolchain, it.env))
        }

        // No device or simulator chosen: the script picks the booted iPad (no booted iPhone at iOS 17.0 or later).
        val out = run(ctx, suggestion)
        assertTrue("▸ Launched dev.demo.Demo on the simulator" in out, out)
        assertTrue("simctl 'install' '$ipad' '${home}/Library/Developer/Xcode/DerivedData/" in logged().joinToString("\n"))
        assertTrue(logged().any { it.startsWith("simctl 'launch' '--console-pty' '--terminate-running-process' '$ipad' 'dev.demo.Demo'") })
        val build = actions.getValue("build")
        // The build action is given the simulator explicitly through SIMULATOR_UDID.
        assertTrue("✓ Build succeeded" in bash(ctx, build.launch.command!!, build.cwd, build.env + ("SIMULATOR_UDID" to ipad)))
    }

    @Test
    fun `an XcodeGen spec suggests its app, generating the project first, and owns a committed project`() {
        val ctx = project(
            "App/project.yml" to "name: Demo\noptions: {deploymentTarget: {iOS: \"17.0\"}}\ntargets: {App: {type: application, platform: iOS}}\n",
            "App/Sources/Main.swift" to "print(1)\n",
        )
        val suggestion = suggest(ctx).single()
        assertEquals(listOf("xcodegen", "XcodeGen", "App/project.yml", "Demo: App", "App"),
            listOf(suggestion.toolchainId, suggestion.toolchainName, suggestion.source, suggestion.definition.name, suggestion.definition.cwd))
        assertTrue(suggestion.reason.startsWith("XcodeGen iOS app target"))
        val script = suggestion.definition.launch.command!!
        assertTrue("-scheme App " in script, script)
        assertTrue("if command -v xcodegen >/dev/null 2>&1 || [ ! -e Demo.xcodeproj ]; then" in script)
        // The project is generated only after the simulator lookup in the script.
        assertTrue(script.indexOf("xcodegen generate --quiet") > script.indexOf("simctl list devices available"))
        assertEquals(8, suggestion.actions.size)

        assertTrue("▸ Launched dev.demo.App on the simulator" in run(ctx, suggestion))
        // A project committed beside the spec is the spec's: only XcodeGen suggests it.
        val committed = project("App/project.yml" to Files.readString(ctx.root.resolve("App/project.yml")), "App/Demo.xcodeproj/project.pbxproj" to pbxproj)
        assertEquals(listOf("xcodegen"), suggest(committed).map { it.toolchainId })
    }

    @Test
    fun `a Tuist manifest suggests its app and its command-line tool, generating the workspace first`() {
        val manifest = """
            import ProjectDescription
            let project = Project(
                name: "Demo",
                settings: .settings(configurations: [.debug(name: "Debug"), .release(name: "Release")]),
                targets: [
                    .target(name: "App", destinations: .iOS, product: .app, bundleId: "dev.demo.App",
                            deploymentTargets: .iOS("17.0"), sources: ["App/Sources/**"]),
                    .target(name: "Tool", destinations: [.mac], product: .commandLineTool, bundleId: "dev.demo.Tool"),
                    .target(name: "AppTests", destinations: .iOS, product: .unitTests, bundleId: "dev.demo.AppTests"),
                ]
            )
        """.trimIndent()
        val ctx = project("Project.swift" to manifest, "Tuist/Package.swift" to "// deps\n")
        // Only the app and the tool are suggested; the unit test target is not.
        val (app, tool) = suggest(ctx).also { assertEquals(2, it.size) }
        assertEquals(listOf("tuist", "Demo: App", "Demo: Tool", "Tuist command-line tool target"),
            listOf(app.toolchainId, app.definition.name, tool.definition.name, tool.reason))
        val appScript = app.definition.launch.command!!
        // `tuist install` must appear in the script, before `tuist generate`.
        assertTrue("-workspace Demo.xcworkspace" in appScript && appScript.indexOf("tuist install") in 0 until appScript.indexOf("tuist generate --no-open"))
        assertEquals(mapOf("NSUnbufferedIO" to "YES", "OS_ACTIVITY_DT_MODE" to "YES"), tool.definition.env)
        // The tool runs its built binary directly from the products folder of the Debug
        // configuration.
        assertTrue(tool.definition.launch.command!!.endsWith("exec \"\$derived/Build/Products/\"Debug/Tool"))

        assertTrue(run(ctx, tool).trimEnd().endsWith("Tool"))
    }

    @Test
    fun `simulators list booted first, then newest iOS, then iPhone before iPad`() = runBlocking {
        assertEquals(simDevices, SimctlDeviceLister().listDevices())
    }

    @Test
    fun `devices list ready and cabled first, with Developer Mode and pairing details`() = runBlocking {
        // Rows give id, name, type, version, connection, state, pairing and Developer Mode.
        stub(devices = listOf(
            "00008120-0011223344556677|Team iPad|iPad|18.1|localNetwork|connected|paired|disabled",
            "00008110-000A1B2C3D4E5F60|Ann's iPhone|iPhone|17.4|wired|connected|paired|enabled",
        ))
        // The cabled, paired, enabled iPhone is ready and listed first; the iPad on the network is
        // not ready, because Developer Mode is disabled.
        assertEquals(listOf(
            RunDeviceResponse("00008110-000A1B2C3D4E5F60", "Ann's iPhone", "iOS 17.4", "17.4", "iPhone", simulator = false,
                target = "device", connection = "cable", ready = true, detail = null),
            RunDeviceResponse("00008120-0011223344556677", "Team iPad", "iOS 18.1", "18.1", "iPad", simulator = false,
                target = "device", connection = "network", ready = false,
                detail = "Developer Mode is off: Settings › Privacy & Security › Developer Mode"),
        ), DeviceLister().listDevices())
    }

    @Test
    fun `previews are found with their titles, untitled macros numbered among all`() {
        assertEquals(cardPreviews, SwiftPreviews.findPreviews(cardView))
    }

    @Test
    fun `inspect reports the previews, the host schemes and the simulators`() = runBlocking {
        val ctx = demo()
        XcodeSwiftPreviewDriver(tmp.resolve("cache")).use { driver ->
            val dispatcher = PreviewEventDispatcher({ ctx }, driver)
            // With `false` the inspection lists the host schemes and simulators and picks "Demo"
            // and the booted iPad; with `true` only the previews come back.
            assertEquals(SwiftPreviewInspectResponse(true, null, cardPreviews, listOf("Demo"), "Demo", simDevices, ipad),
                dispatcher.inspect("Sources/CardView.swift", false))
            assertEquals(SwiftPreviewInspectResponse(true, null, cardPreviews, emptyList(), null, emptyList(), null),
                dispatcher.inspect("Sources/CardView.swift", true))
        }
    }

    @Test
    fun `a live preview builds, launches the companion, passes frames on and input back, and ends the app after the grace`() = runBlocking {
        val ctx = demo()
        val events = Collections.synchronizedList(mutableListOf<SwiftPreviewEvent>())
        // Frames are decoded as text, because the companion run in this test sends fields
        // separated by "|".
        val frames = { events.filterIsInstance<SwiftPreviewEvent.RawBytes>().map { it.bytes.decodeToString() } }
        val pages = { events.filterIsInstance<SwiftPreviewEvent.Page>() }
        XcodeSwiftPreviewDriver(tmp.resolve("cache")).use { driver ->
            val dispatcher = PreviewEventDispatcher({ ctx }, driver)
            val writer = dispatcher.attach(SwiftPreviewAttach("Sources/CardView.swift")) { events += it }
            until("the first frame") { frames().isNotEmpty() }
            assertEquals("macro|0|7|Dark mode|light|0", frames().first())
            val file = "Sources/CardView.swift"
            // Before any META line, the page uses the 393x852 size.
            assertEquals(SwiftPreviewEvent.Page(file, "Building Demo…", true, null, 393, 852), pages().first())
            val titles = pages().map { it.title }
            assertTrue(listOf("Compiling CardView.swift…", "Preparing Demo preview…").all { it in titles } && "Starting" !in titles.joinToString(), "$titles")
            // Once META arrives, the page is resized to 820x1180 and titled with the simulator's
            // name.
            until("the page sized by META") { SwiftPreviewEvent.Page(file, "Demo · iPad Air 11-inch (M2)", false, null, 820, 1180) in pages() }
            val launch = logged().single { it.startsWith("simctl 'launch'") }
            // The companion bundle id is Demo's with a lowercase suffix, captured to check later
            // launches and terminations.
            val bundle = Regex("^simctl 'launch' '--terminate-running-process' '$ipad' '(dev\\.demo\\.Demo\\.[a-z]+)'$").find(launch)?.groupValues?.get(1)
                ?: fail(launch)

            // A configure URL selects preview 1 in dark mode; it must reach the companion as a
            // JSON "configure" line, as the log check below shows.
            dispatcher.dispatch(writer, """{"type":"navigate","url":"preview://configure?index=1&line=11&kind=macro&title=Preview%202&appearance=dark"}""".toByteArray())
            dispatcher.dispatch(writer, """{"type":"pointer","x":10,"y":20}""".toByteArray())
            // Frames ending in both 1 and 0 must appear for the reconfigured preview.
            until("the reconfigured frames") { "macro|1|11|Preview 2|dark|1" in frames() }
            assertTrue("macro|1|11|Preview 2|dark|0" in frames())
            assertTrue("""{"type":"configure","file":"$file","index":1,"line":11,"kind":"macro","title":"Preview 2","appearance":"dark"}""" in logged())
            assertTrue("""{"type":"pointer","kind":"move","x":10.0,"y":20.0}""" in logged())

            // A reload that lands on another simulator (an iPhone booted meanwhile) lets the iPad's app go.
            val iphone = "33333333-3333-4333-8333-333333333333"
            // Booting the iPhone in between changes which simulator the reload picks.
            bash(ctx, "xcrun simctl bootstatus $iphone -b", ".", emptyMap())
            dispatcher.dispatch(writer, """{"type":"reload"}""".toByteArray())
            // A second copy of the same frame shows that the preview came back after the reload.
            until("the preview on the iPhone") { frames().count { it == "macro|1|11|Preview 2|dark|0" } == 2 }
            assertTrue(logged().any { it == "simctl 'launch' '--terminate-running-process' '$iphone' '$bundle'" })

            // The apps on both simulators must be terminated, and not sooner than 4.5 s after the
            // writer closes.
            val closed = System.nanoTime()
            writer.close()
            until("the apps' termination", 15) { listOf(ipad, iphone).all { "simctl 'terminate' '$it' '$bundle'" in logged() } }
            assertTrue(System.nanoTime() - closed >= 4_500_000_000L)
        }
    }

    // ---- Rules the jobs rest on ----

    @Test
    fun `pbxproj targets overlay project settings and run through the shared schemes of the referencing workspace`() {
        // The project's Debug targets iOS 16.0 and its Release targets macOS; App's Debug adds
        // macOS and "Shop"; "cli" is a tool; AppTests is a unit test target and is dropped.
        val rich = """
            // !${'$'}*UTF8*${'$'}!
            { archiveVersion = 1; objectVersion = 56; objects = {
              A1 = { isa = PBXNativeTarget; buildConfigurationList = B1; name = App; productType = "com.apple.product-type.application"; };
              A2 = { isa = PBXNativeTarget; buildConfigurationList = B2; name = cli; productType = "com.apple.product-type.tool"; };
              A3 = { isa = PBXNativeTarget; buildConfigurationList = B1; name = AppTests; productType = "com.apple.product-type.bundle.unit-test"; };
              B0 = { isa = XCConfigurationList; buildConfigurations = ( C0, C9 ); };
              C0 = { isa = XCBuildConfiguration; name = Debug; buildSettings = { SDKROOT = iphoneos; IPHONEOS_DEPLOYMENT_TARGET = 16.0; }; };
              C9 = { isa = XCBuildConfiguration; name = Release; buildSettings = { SDKROOT = macosx; }; };
              B1 = { isa = XCConfigurationList; buildConfigurations = ( C1, C2 ); };
              C1 = { isa = XCBuildConfiguration; name = Release; buildSettings = { }; };
              C2 = { isa = XCBuildConfiguration; name = Debug; buildSettings = { SUPPORTED_PLATFORMS = "iphoneos iphonesimulator macosx"; PRODUCT_NAME = Shop; }; };
              B2 = { isa = XCConfigurationList; buildConfigurations = ( C3 ); };
              C3 = { isa = XCBuildConfiguration; name = Debug; buildSettings = { }; };
              P1 = { isa = PBXProject; buildConfigurationList = B0; targets = ( A1, A2, A3 ); };
            }; rootObject = P1; }
        """.trimIndent()
        // A scheme with a build entry for `id` and a Release launch; `runnable` adds a launch
        // reference, and `extra` goes inside the LaunchAction.
        fun scheme(runnable: Boolean, id: String, extra: String = "") = """<?xml version="1.0" encoding="UTF-8"?>
            <Scheme><BuildAction><BuildActionEntries><BuildActionEntry><BuildableReference BlueprintIdentifier="$id"/></BuildActionEntry></BuildActionEntries></BuildAction>
            <LaunchAction buildConfiguration="Release">${if (runnable) "<BuildableProductRunnable><BuildableReference BlueprintIdentifier=\"$id\"/></BuildableProductRunnable>" else ""}$extra</LaunchAction></Scheme>"""
        fun workspace(ref: String) = "<Workspace version=\"1.0\"><FileRef location=\"group:$ref\"></FileRef></Workspace>"
        val args = "<CommandLineArguments><CommandLineArgument argument=\"-v 2\" isEnabled=\"YES\"/><CommandLineArgument argument=\"-x\" isEnabled=\"NO\"/></CommandLineArguments>" +
            "<EnvironmentVariables><EnvironmentVariable key=\"MODE\" value=\"dev\" isEnabled=\"YES\"/></EnvironmentVariables>"
        // The project's inner workspace uses "self:" and sits two levels deep; Another references
        // another project; Demo.xcworkspace references this one and is chosen.
        val ctx = project(
            "Demo.xcodeproj/project.pbxproj" to rich,
            "Demo.xcodeproj/xcshareddata/xcschemes/Store.xcscheme" to scheme(true, "A1", args),
            "Demo.xcodeproj/xcshareddata/xcschemes/Tools.xcscheme" to scheme(false, "A2"),
            "Demo.xcodeproj/project.xcworkspace/contents.xcworkspacedata" to workspace("self:"),
            "Another.xcworkspace/contents.xcworkspacedata" to workspace("Other.xcodeproj"),
            "Demo.xcworkspace/contents.xcworkspacedata" to workspace("Demo.xcodeproj"),
        )
        val byName = suggest(ctx).associateBy { it.definition.name }
        // Store is split by platform, while Tools, having no runnable, matches cli through its
        // build entry.
        assertEquals(setOf("Demo: Store (macOS)", "Demo: Store (iOS)", "Demo: Tools"), byName.keys)
        val ios = byName.getValue("Demo: Store (iOS)")
        assertEquals("Xcode iOS app target, on a simulator or a connected iPhone, runs App (Release)", ios.reason)
        // MODE comes from the scheme, while 16.0 comes from the project's Debug settings, even
        // though the scheme launches Release.
        assertEquals(listOf("dev", "dev", "16.0"), listOf("SIMCTL_CHILD_MODE", "DEVICECTL_CHILD_MODE", "SIMULATOR_MIN_OS").map { ios.definition.env[it] })
        val script = ios.definition.launch.command!!
        assertTrue("xcodebuild -workspace Demo.xcworkspace -scheme Store -configuration Release " in script, script)
        // The product name "Shop" sets the app path, and only the enabled argument "-v 2" is
        // passed.
        assertTrue("/Shop.app\n" in script && "\"\$bundle\" -v 2 &" in script, script)
        val tools = byName.getValue("Demo: Tools")
        assertEquals("Xcode command-line tool target, runs cli (Release)", tools.reason)
        assertTrue(tools.definition.launch.command!!.endsWith("exec \"\$derived/Build/Products/\"Release/cli"))

        // A products row for the Store scheme, so the macOS run finds the Shop app.
        stub(simulators = sims, products = listOf("Store|Shop.app|dev.demo.Shop|Shop|"))
        assertEquals("Shop -v 2", run(ctx, byName.getValue("Demo: Store (macOS)")).lines().last { it.isNotBlank() })
    }

    @Test
    fun `configurations and the script's simulator picker`() {
        // `pickConfig` prefers a debug-like name, defaults to "Debug" when there are none and
        // otherwise takes the only one.
        assertEquals(listOf("Beta-debug", "Debug", "Release"), listOf(listOf("Release", "Beta-debug"), emptyList(), listOf("Release")).map(XcodeRunSuggestions::pickConfig))
        val ctx = project()
        // The setup script is followed by a wait on the boot and a line printing the chosen
        // device.
        val pick = XcodeRunSuggestions.simulatorSetupScript.joinToString("\n") + "\nwait \$booting; echo \"picked \$device\""
        fun picked(env: Map<String, String>, exit: Int = 0) = bash(ctx, pick, ".", env, exit).lines().firstOrNull { it.startsWith("picked ") }?.removePrefix("picked ")
        // At a 17.0 minimum, no iPhone is booted, so the booted iPad wins; at 18.0 only the iPhone
        // 16 qualifies; DEVICE_UDID wins outright; 19.0 matches nothing, and the script exits 1.
        assertEquals(ipad, picked(mapOf("SIMULATOR_MIN_OS" to "17.0")))
        assertEquals("33333333-3333-4333-8333-333333333333", picked(mapOf("SIMULATOR_MIN_OS" to "18.0")))
        assertEquals("X", picked(mapOf("DEVICE_UDID" to "X")))
        assertEquals(null, picked(mapOf("SIMULATOR_MIN_OS" to "19.0"), exit = 1))
        stub(simulators = sims.map { it.replace("Booted", "Shutdown") })
        // With nothing booted, the newest iPhone is picked.
        assertEquals("33333333-3333-4333-8333-333333333333", picked(emptyMap()))
        // The preview's own pick: at the target's minimum iOS a booted iPhone, then any booted device, then an iPhone.
        val inspector = SwiftPreviewInspector()
        // With no minimum, the booted iPad is picked; at 18.0, the iPhone 16.
        assertEquals(listOf(ipad, "33333333-3333-4333-8333-333333333333"), listOf(null, "18.0").map { inspector.pickDevice(simDevices, it)?.id })
    }

    @Test
    fun `devicectl details name the first missing step, and unusable devices are dropped`() = runBlocking {
        // Unpaired, network, disconnected, ready and Apple TV rows, to check each device's detail
        // and which rows are dropped.
        stub(devices = listOf(
            "A|Zed|iPhone|17.4|wired|connected|unpaired|enabled",
            "B|Amy|iPhone|17.4|localNetwork|connected|paired|enabled",
            "C|Bob|iPad|17.4||disconnected|paired|enabled",
            "D|Cal|iPhone|17.4|wired|connected|paired|enabled",
            "E|TV|AppleTV|17.4|wired|connected|paired|enabled",
        ))
        // The ready cabled device comes first, the Apple TV is missing, and a detail names only
        // the first missing step.
        assertEquals(listOf(
            "D" to null, "B" to null, "A" to "Not paired with this Mac: connect it by cable and trust this Mac",
            "C" to "Not reachable now: connect it by cable, or keep it awake on this Mac's network",
        ), DeviceLister().listDevices().map { it.id to it.detail })
    }

    @Test
    fun `preview titles - alone, traits, strings, qualified providers and files without previews`() {
        fun titles(src: String) = SwiftPreviews.findPreviews(src).map { it.title to it.kind }
        // A lone untitled macro is titled plain "Preview"; with two macros the untitled one is
        // numbered; "#Preview" inside a string is not a preview; a qualified
        // `SwiftUI.PreviewProvider` counts.
        assertEquals(listOf("Preview" to "macro"), titles("#Preview {\n  Text(\"a\")\n}\n"))
        assertEquals(listOf("Preview 1", "Named").map { it to "macro" },
            titles("#Preview(traits: .landscapeLeft) {\n  Text(\"x\")\n}\n#Preview(\"Named\") {\n  Text(\"y\")\n}\n"))
        assertEquals(listOf("P" to "provider"),
            titles("let s = \"#Preview\"\nstruct P: SwiftUI.PreviewProvider {\n  static var previews: some View { Text(\"z\") }\n}\n"))
        assertEquals(emptyList(), titles("struct A { let p = 1 }\n"))
    }

    @Test
    fun `inspect says why a file cannot be previewed, previews still listed`() = runBlocking {
        val file = "Sources/CardView.swift"
        suspend fun inspect(ctx: ProjectContext, inspector: SwiftPreviewInspector) = inspector.inspect(file, ctx, false)
        fun notReady(reason: String, schemes: List<String> = emptyList()) =
            SwiftPreviewInspectResponse(false, reason, cardPreviews, schemes, schemes.firstOrNull(), emptyList(), null)
        // Each reason comes with the previews still listed; the schemes appear only once Xcode is
        // found and the project has an iOS app.
        assertEquals(notReady("SwiftUI previews require macOS with Xcode installed."), inspect(demo(), SwiftPreviewInspector(xcodeCheck = { false })))
        assertEquals(notReady("No runnable iOS app scheme was found in this workspace to host SwiftUI previews."),
            inspect(project(file to cardView), SwiftPreviewInspector()))
        // Default rows, with no simulators, for the "no runtime" case.
        stub()
        assertEquals(notReady("No iOS Simulator runtime is installed in Xcode.", listOf("Demo")), inspect(demo(), SwiftPreviewInspector()))
        XcodeSwiftPreviewDriver(tmp.resolve("cache")).use { driver ->
            assertEquals(SwiftPreviewInspectResponse(false, "Open a workspace folder to preview SwiftUI views.", emptyList(), emptyList(), null, emptyList(), null),
                PreviewEventDispatcher({ null }, driver).inspect(file, false))
        }
    }

    @Test
    fun `a failed build and a missing simulator SDK end the preview with a problem page`() = runBlocking {
        val file = "Sources/CardView.swift"
        suspend fun lastPage(ctx: ProjectContext): SwiftPreviewEvent.Page {
            val events = Collections.synchronizedList(mutableListOf<SwiftPreviewEvent>())
            XcodeSwiftPreviewDriver(tmp.resolve("cache")).use { driver ->
                PreviewEventDispatcher({ ctx }, driver).attach(SwiftPreviewAttach(file)) { events += it }.use {
                    until("a problem page") { events.any { e -> e is SwiftPreviewEvent.Page && e.problem != null } }
                }
            }
            return events.filterIsInstance<SwiftPreviewEvent.Page>().last()
        }
        // The last field of Demo's product row makes the build fail with that error.
        stub(simulators = sims, products = listOf("Demo|Demo.app|dev.demo.Demo|Demo|cannot find 'Foo' in scope"))
        val ctx = demo()
        assertEquals(SwiftPreviewEvent.Page(file, "Build failed (Demo)", false, "${ctx.root}/$file:1:1: error: cannot find 'Foo' in scope", 393, 852), lastPage(ctx))
        // An empty SDK version makes the simulator SDK lookup fail.
        stub(simulators = sims, sdk = "")
        assertEquals(SwiftPreviewEvent.Page(file, "Preview error", false, "Xcode iOS Simulator SDK is not installed (xcrun --sdk iphonesimulator failed).", 393, 852), lastPage(ctx))
    }

    @Test
    fun `the preview server admits only its token, reads META, READY, ERROR and bounded frames, and writes JSON lines`() = runBlocking {
        PreviewServer().use { server ->
            fun connect(hello: String) = Socket("127.0.0.1", server.port).also { it.getOutputStream().write("$hello\n".toByteArray()) }
            fun Socket.send(text: String) = getOutputStream().write(text.toByteArray())
            // A wrong token makes the server close the connection, so `read` returns -1 and the
            // server is not ready.
            connect("HELLO nope").use { assertEquals(-1, it.getInputStream().read()) }
            assertFalse(server.awaitReady(100))
            val meta = { expected: PreviewWindowMeta -> runBlocking { until("$expected") { server.meta.value == expected } } }
            // A trailing carriage return after the token is accepted.
            val first = connect("HELLO ${server.token}\r")
            assertTrue(server.awaitReady(3_000))
            // ERROR keeps the default 393x852 size and sets the message; META changes only the
            // size; READY clears the message.
            first.send("ERROR boom\n"); meta(PreviewWindowMeta(393, 852, "boom"))
            first.send("META 820 1180\n"); meta(PreviewWindowMeta(820, 1180, "boom"))
            // "FRAME 3" reads exactly three bytes, "abc".
            first.send("READY\nFRAME 3\nabc"); meta(PreviewWindowMeta(820, 1180, null))
            assertEquals("abc", server.frameFlow.first().decodeToString())
            server.sendJson(mapOf("type" to "wheel", "x" to 1.0, "y" to 2.0, "dx" to 0.0, "dy" to -3.5))
            assertEquals("""{"type":"wheel","x":1.0,"y":2.0,"dx":0.0,"dy":-3.5}""", first.getInputStream().bufferedReader().readLine())
            // A bad frame size ends reading that connection; the next companion is served.
            first.send("FRAME 0\nERROR leaked\n")
            // A frame one byte over 16 MiB is refused in the same way.
            connect("HELLO ${server.token}").use { it.send("FRAME ${16 * 1024 * 1024 + 1}\nERROR leaked\n") }
            // A new companion is still served, and the null error in the check shows that neither
            // "leaked" line was read.
            connect("HELLO ${server.token}").use { it.send("META 3 4\n"); meta(PreviewWindowMeta(3, 4, null)) }
            first.close()
        }
    }
}
