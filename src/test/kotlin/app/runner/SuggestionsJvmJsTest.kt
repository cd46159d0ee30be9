/*
 * Builds small projects in a temporary folder and runs either the whole suggestion engine or a
 * single runner on them, then compares the results as text. root is a shop subfolder, so the
 * project name the engine derives is shop. Most cases compare runs, which gives one line() per
 * suggestion, and then tests, which asks the default engine for test commands for changed files.
 * Files written earlier in a case stay in root and in files. Later calls to found or runs within
 * the same case therefore see them and their output changes.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The engine, IntelliJ, JVM, JavaScript and Dart/Flutter suggestions and test commands, on real folders. */
class SuggestionsJvmJsTest : SuggestionTest() {
    /**
     * The delegate is lazy because JUnit injects tmp only before the test runs, and the folder is
     * created on first read.
     */
    override val root: Path by lazy { tmp.resolve("shop").createDirectories() }

    /** `name → argv @cwd (kind) url {env}`, the parts after cwd only where set. */
    private fun RunSuggestionResponse.line() = definition.let { d ->
        "${d.name} → ${RunConfigValidator.commandLine(d).joinToString(" ")} @${d.cwd}" +
            (kind?.let { " ($it)" } ?: "") + (d.appUrl?.let { " $it" } ?: "") + (d.env.takeIf { it.isNotEmpty() }?.let { " $it" } ?: "")
    }

    private fun runs(vararg entries: Pair<String, String>) = found(*entries).map { it.line() }

    /**
     * Wraps configuration XML in the component element used by per-configuration IntelliJ files.
     */
    private fun idea(vararg configurations: String) =
        "<component name=\"ProjectRunConfigurationManager\">${configurations.joinToString("")}</component>"

    @Test
    fun `engine - IntelliJ first, invalid and repeated entries dropped, shallower sources first`() {
        val npm = """<configuration default="false" name="Dev" type="js.build_tools.npm">
            <package-json value="%P/package.json" /><command value="run" /><scripts><script value="dev" /></scripts></configuration>"""
        // This shell configuration is valid except for its 121-character name, and it does not
        // appear in the result below.
        val tooLong = """<configuration name="${"x".repeat(121)}" type="ShConfigurationType">
            <option name="EXECUTE_SCRIPT_FILE" value="false" /><option name="SCRIPT_TEXT" value="echo x" /></configuration>"""
        val found = found(
            ".idea/runConfigurations/Dev.xml" to idea(npm),
            ".idea/runConfigurations/Long.xml" to idea(tooLong),
            "package.json" to """{"name":"demo","scripts":{"dev":"vite"},"devDependencies":{"vitest":"1.6.0"}}""",
            "package-lock.json" to "{}",
            "tools/package.json" to """{"scripts":{"fmt":"prettier ."}}""",
            "Makefile" to "lint: ## Lint the sources\n\tnpm run lint\n",
        )
        // The IntelliJ entry comes first, then the root's sources, then the deeper
        // tools/package.json. The root dev script that the IntelliJ entry already runs is not
        // repeated. The install step is needed because node_modules is absent.
        assertEquals(
            listOf(
                "intellij .idea/runConfigurations/Dev.xml: Dev → npm run dev @. — IntelliJ run configuration",
                "node package.json: demo: install → npm install @. (needed) {FORCE_COLOR=1} — " +
                    "Not installed yet (no node_modules): run this before its scripts",
                "make Makefile: make lint → make lint @. — Lint the sources",
                "node tools/package.json: tools: fmt → npm run fmt @tools {FORCE_COLOR=1} — package.json script \"fmt\"",
            ),
            found.map { "${it.toolchainId} ${it.source}: ${it.line()} — ${it.reason}" },
        )
    }

    @Test
    fun `engine - saved runners are left out and at most 200 suggestions come back`() {
        // There are 202 targets, t0 to t201. Capping at 200 keeps t0 to t199, and dropping the
        // saved t0 leaves 199 names, from t1 to t199.
        val make = (0..201).joinToString("") { "t$it:\n\ttrue\n" }
        val saved = RunConfigurationRequest("mine", RunLaunch(executable = "make", args = listOf("t0")))
        val names = found("Makefile" to make, saved = saved).map { it.definition.name }
        // The engine keeps the first 200; the saved one is then left out.
        assertEquals(listOf<Any>(199, "make t1", "make t199"), listOf(names.size, names.first(), names.last()))
    }

    @Test
    fun `intellij - shell, Python, Go, Maven, npm and workspace Gradle configurations`() {
        // The default="true" shell entry is a template and gives no suggestion. The temporary
        // Gradle configuration inside workspace.xml does give one.
        val gradle = """<project version="4"><component name="RunManager">
            <configuration default="true" type="ShConfigurationType"><option name="SCRIPT_TEXT" value="x" /></configuration>
            <configuration name="app [run]" type="GradleRunConfiguration" temporary="true"><ExternalSystemSettings>
            <option name="externalProjectPath" value="%P/app" /><option name="scriptParameters" value="" />
            <option name="taskNames"><list><option value="run" /></list></option></ExternalSystemSettings></configuration>
            </component></project>"""
        // gradlew is written executable so the Gradle configuration can use ./gradlew. The python
        // under tools/.venv is the interpreter the Python configuration picks up.
        val found = found(
            "gradlew*" to "",
            "tools/.venv/bin/python*" to "",
            ".idea/workspace.xml" to gradle,
            ".idea/runConfigurations/Go.xml" to idea(
                """<configuration name="worker" type="GoApplicationRunConfiguration"><working_directory value="%P" />
                <kind value="DIRECTORY" /><directory value="%P/cmd/worker" /></configuration>""",
            ),
            ".idea/runConfigurations/Maven.xml" to idea(
                """<configuration name="package" type="MavenRunConfiguration"><MavenSettings><option name="myRunnerParameters">
                <MavenRunnerParameters><option name="goals"><list><option value="clean" /><option value="package" /></list></option>
                <option name="workingDirPath" value="%P/svc" /></MavenRunnerParameters></option></MavenSettings></configuration>""",
            ),
            ".idea/runConfigurations/Python.xml" to idea(
                """<configuration name="seed" type="PythonConfigurationType"><envs><env name="DEBUG" value="1" /></envs>
                <option name="SCRIPT_NAME" value="%P/tools/seed.py" /><option name="WORKING_DIRECTORY" value="%P/tools" /></configuration>""",
            ),
            ".idea/runConfigurations/Sh.xml" to idea(
                """<configuration name="hi" type="ShConfigurationType"><option name="SCRIPT_WORKING_DIRECTORY" value="" />
                <option name="EXECUTE_SCRIPT_FILE" value="false" /><option name="SCRIPT_TEXT" value="echo hi" /></configuration>""",
            ),
            ".run/web.run.xml" to idea(
                """<configuration name="web dev" type="js.build_tools.npm"><package-json value="%P/web/package.json" />
                <command value="run" /><scripts><script value="dev" /></scripts><package-manager value="/usr/bin/pnpm" />
                <arguments value="--port 3000" /></configuration>""",
            ),
        )
        // The Go DIRECTORY kind becomes go run ./cmd/worker, and Maven's workingDirPath becomes
        // the cwd. The Python script and interpreter are made relative to tools. Inline shell text
        // runs under /bin/sh -c. The npm configuration's /usr/bin/pnpm becomes pnpm by name, with
        // its arguments appended, in web. The workspace.xml Gradle entry comes last and uses -p
        // app.
        assertEquals(
            listOf(
                "worker → go run ./cmd/worker @.",
                "package → mvn clean package @svc",
                "seed → .venv/bin/python seed.py @tools {DEBUG=1}",
                "hi → /bin/sh -c echo hi @.",
                "web dev → /bin/sh -c pnpm run dev --port 3000 @web",
                "app [run] → ./gradlew -p app run @.",
            ),
            found.map { it.line() },
        )
        // The workspace.xml source has its own reason text.
        assertEquals(".idea/workspace.xml: Run in IntelliJ", found.last().let { "${it.source}: ${it.reason}" })
    }

    @Test
    fun `gradle - plugin and registered tasks, wrapper chmod, env file and the test command`() {
        // gradlew was written without *, so a chmod step comes first. run comes from the
        // application plugin, and build and test follow. The app module gets its .env copy step,
        // bootRun from the Spring Boot plugin and the registered seed task, each addressed by its
        // :app: path from the root.
        assertEquals(
            listOf(
                "shop: make gradlew runnable → chmod +x gradlew @. (needed)",
                "shop: run → ./gradlew run --no-daemon @.",
                "shop: build → ./gradlew build --no-daemon @.",
                "shop: test → ./gradlew test --no-daemon @.",
                "app: create .env → cp -n .env.example .env @app (needed)",
                "app: bootRun → ./gradlew :app:bootRun --no-daemon @.",
                "app: seed → ./gradlew :app:seed --no-daemon @.",
            ),
            runs(
                "settings.gradle.kts" to "include(\":app\")\n",
                "gradlew" to "",
                "build.gradle.kts" to "plugins { application }\n",
                "app/build.gradle.kts" to """plugins { id("org.springframework.boot") version "3.3.0"; kotlin("jvm") }
                    |tasks.register("seed") { description = "Loads demo data" }
                    |""".trimMargin(),
                "app/.env.example" to "",
            ),
        )
        // Two changed files in different source sets of one module merge into one command. Each
        // source set's task gets its own --tests filter, taken from the file name.
        assertEquals(
            listOf(TestCommand("gradle", ".", listOf("./gradlew", ":app:test", "--tests", "FooTest", ":app:integrationTest", "--tests", "BarIT"))),
            tests("app/src/test/kotlin/FooTest.kt", "app/src/integrationTest/kotlin/BarIT.kt"),
        )
    }

    @Test
    fun `android - an app module runs on a device, and the emulator runs alone`() {
        val found = found(
            "settings.gradle.kts" to "",
            "gradlew*" to "",
            "gradle/libs.versions.toml" to "[plugins]\nandroid-application = { id = \"com.android.application\", version = \"8.5.0\" }\n",
            "app/build.gradle.kts" to """plugins { alias(libs.plugins.android.application) }
                |android { namespace = "com.example.app"; defaultConfig { applicationId = "com.example.app" }
                |  buildTypes { debug { applicationIdSuffix = ".debug" } } }
                |""".trimMargin(),
        )
        // There are exactly two suggestions: the device run for the app module and the emulator
        // entry.
        assertEquals(listOf("android app: run on device @.", "android Android emulator @."), found.map { "${it.toolchainId} ${it.definition.name} @${it.definition.cwd}" })
        // Both suggestions carry a shell script in launch.command rather than an argv.
        val (device, emulator) = found.map { it.definition.launch.command!! }
        // The device script reads local.properties, ANDROID_HOME, ANDROID_SDK_ROOT and
        // Library/Android/sdk, and waits on sys.boot_completed. It installs with :app:installDebug
        // and launches the id with its .debug suffix.
        for (part in listOf("local.properties", "ANDROID_HOME", "ANDROID_SDK_ROOT", "Library/Android/sdk", "sys.boot_completed", "\n./gradlew :app:installDebug\n", "LAUNCHER com.example.app.debug")) {
            assertTrue(part in device, part)
        }
        // The last line execs logcat for the app's pid, under a trap that force-stops the app on
        // exit or interruption. The '\'' sequences close and reopen the single quotes around the
        // trap command.
        val logcat = "exec \"\$adb\" shell 'trap '\\''am force-stop com.example.app.debug'\\'' EXIT HUP INT TERM; logcat -v color --pid='\"\$pid\""
        assertEquals(logcat, device.lines().last())
        assertEquals("exec \"\$sdk/emulator/emulator\" -avd \"\$avd\"", emulator.lines().last())
        // sh -n parses each script without running it, so exit code 0 means both scripts are valid
        // shell syntax.
        for (script in listOf(device, emulator)) assertEquals(0, ProcessBuilder("sh", "-n", "-c", script).start().waitFor())
    }

    @Test
    fun `maven - the first known plugin's goal, wrapper and env setup, and the test command`() {
        // Both the exec and Spring Boot plugins are declared. The expected result uses
        // spring-boot:run and offers no exec:java.
        val pom = """<project><packaging>jar</packaging><build><plugins><plugin><artifactId>exec-maven-plugin</artifactId></plugin>
            <plugin><artifactId>spring-boot-maven-plugin</artifactId></plugin></plugins></build></project>"""
        // The setup steps precede the run: chmod, because mvnw was written without *, and then the
        // .env copy, all in svc.
        assertEquals(
            listOf(
                "svc: make mvnw runnable → chmod +x mvnw @svc (needed)",
                "svc: create .env → cp -n .env.example .env @svc (needed)",
                "svc: spring-boot:run → ./mvnw spring-boot:run @svc",
            ),
            runs("svc/pom.xml" to pom, "svc/mvnw" to "", "svc/.env.example" to ""),
        )
        // A Java test file becomes -Dtest with its class name, run by the wrapper in svc.
        assertEquals(listOf(TestCommand("maven", "svc", listOf("./mvnw", "-Dtest=FooTest", "test"))), tests("svc/src/test/java/com/acme/FooTest.java"))
    }

    @Test
    fun `node - scripts by package manager, install step, Tauri, and vitest and Playwright tests`() {
        val web = listOf(
            "web: dev → pnpm run dev @web {FORCE_COLOR=1}",
            "web: build → pnpm run build @web {FORCE_COLOR=1}",
            "web: test → pnpm run test @web {FORCE_COLOR=1}",
        )
        val found = found(
            "web/package.json" to """{"name":"web","scripts":{"build":"next build","dev":"next dev","test":"vitest","postinstall":"node x.js"},
                "dependencies":{"next":"14.2.0"},"devDependencies":{"vitest":"1.6.0","@playwright/test":"1.45.0"}}""",
            "web/pnpm-lock.yaml" to "",
            "web/playwright.config.ts" to "export default defineConfig({ testDir: \"./e2e\" })",
        )
        // No node_modules exists, so install comes first and is needed, and pnpm is chosen.
        // postinstall gives no run, and scripts come as dev, build, test rather than in file
        // order.
        assertEquals(listOf("web: install → pnpm install @web (needed) {FORCE_COLOR=1}") + web, found.map { it.line() })
        // The dev script's reason starts with the detected Next.js.
        assertEquals("Next.js, package.json script \"dev\"", found[1].reason)
        assertEquals(listOf(TestCommand("node", "web", listOf("pnpm", "exec", "vitest", "run", "src/a.test.ts"))), tests("web/src/a.test.ts"))
        // Playwright receives a regex of the absolute spec path. The real path is escaped the same
        // way here to build the expected value.
        val real = root.toRealPath().toString().replace(Regex("""[\\^$.*+?()\[\]{}|]""")) { "\\" + it.value }
        assertEquals(
            listOf(TestCommand("node", "web", listOf("pnpm", "exec", "playwright", "test", "^$real/web/e2e/login\\.spec\\.ts$"))),
            NodeProjectRunner().buildCommands("web/package.json", ctx, "web/e2e/login.spec.ts"),
        )
        // The engine's tests gives nothing for the Playwright spec, even though the runner on its
        // own builds a command for it.
        assertEquals(emptyList(), tests("web/e2e/login.spec.ts"))
        // Once web/node_modules exists, web's install moves to the end and is only offered. desk
        // gets npm, and the @tauri-apps/cli dependency adds a tauri dev run next to the tauri
        // script.
        assertEquals(
            listOf(
                "desk: install → npm install @desk (needed) {FORCE_COLOR=1}",
                "desk: tauri dev → npm run tauri dev @desk {FORCE_COLOR=1}",
                "desk: tauri → npm run tauri @desk {FORCE_COLOR=1}",
            ) + web + "web: install → pnpm install @web (offered) {FORCE_COLOR=1}",
            runs("web/node_modules/" to "", "desk/package.json" to """{"scripts":{"tauri":"tauri"},"devDependencies":{"@tauri-apps/cli":"2.0.0"}}"""),
        )
        // The script's own folder filter is dropped, its flag value kept.
        write("web/package.json" to """{"scripts":{"test":"vitest run --config unit.ts tests/"},"devDependencies":{"vitest":"1.6.0"}}""")
        // From vitest run --config unit.ts tests/, the flag and its value stay, tests/ goes, and
        // the changed file is appended.
        val vitest = listOf("pnpm", "exec", "vitest", "run", "--config", "unit.ts", "src/a.test.ts")
        assertEquals(listOf(TestCommand("node", "web", vitest)), NodeProjectRunner().buildCommands("web/package.json", ctx, "web/src/a.test.ts"))
    }

    @Test
    fun `deno - tasks from a commented deno json, and the test command`() {
        // Tasks are read in both string and object form, from JSON that has a comment and a
        // trailing comma. dev is listed first.
        assertEquals(
            listOf("edge: dev → deno task dev @edge", "edge: start → deno task start @edge", "edge: build → deno task build @edge"),
            runs(
                "edge/deno.json" to """{ // tasks
                    "tasks": { "build": "deno run -A build.ts", "start": "deno run -A main.ts",
                    "dev": { "command": "deno run -A --watch main.ts", "description": "Dev server" }, } }""",
            ),
        )
        // found() with no entries reuses the deno.json already written. An object task's
        // description becomes the reason, and a string task gets a generic one.
        assertEquals(listOf("Dev server", "deno.json task \"start\""), found().take(2).map { it.reason })
        // A _test.ts file runs with deno test --allow-all from the folder holding deno.json.
        assertEquals(listOf(TestCommand("deno", "edge", listOf("deno", "test", "--allow-all", "main_test.ts"))), tests("edge/main_test.ts"))
    }

    @Test
    fun `flutter - entrypoints, web, pub get, then flavors through FVM, and the test command`() {
        // main.dart gives the plain run, main_dev.dart a -t run, and web/index.html a Chrome run.
        // pub get is only offered because .dart_tool/package_config.json exists.
        assertEquals(
            listOf(
                "shop: run → flutter run @app",
                "shop: run main_dev → flutter run -t lib/main_dev.dart @app",
                "shop: run in Chrome → flutter run -d chrome @app",
                "shop: pub get → flutter pub get @app (offered)",
            ),
            runs(
                "app/pubspec.yaml" to "name: shop\ndependencies:\n  flutter:\n    sdk: flutter\nflutter:\n  uses-material-design: true\n",
                "app/lib/main.dart" to "", "app/lib/main_dev.dart" to "", "app/web/index.html" to "",
                "app/.dart_tool/package_config.json" to "{}",
            ),
        )
        assertEquals(listOf(TestCommand("flutter", "app", listOf("flutter", "test", "test/widget_test.dart"))), tests("app/test/widget_test.dart"))
        // Adding .fvmrc prefixes every command with fvm. The Android product flavors replace the
        // entrypoint and Chrome runs: dev pairs with lib/main_dev.dart, while prod has no
        // main_prod.dart and so gets no -t.
        assertEquals(
            listOf(
                "shop: run dev → fvm flutter run --flavor dev -t lib/main_dev.dart @app",
                "shop: run prod → fvm flutter run --flavor prod @app",
                "shop: pub get → fvm flutter pub get @app (offered)",
            ),
            runs(
                "app/.fvmrc" to "{}",
                "app/android/app/build.gradle.kts" to """plugins { id("com.android.application") }
                    |android { namespace = "a.b"; productFlavors { create("dev") { }; create("prod") { } } }
                    |tasks.register("x")
                    |""".trimMargin(),
            ),
        )
    }

    @Test
    fun `dart - executables and bin scripts, build_runner, pub get, and the test command`() {
        // executables maps serve to bin/server.dart, and migrate comes from bin/migrate.dart
        // alone. build_runner adds build and watch. pub get is needed because .dart_tool is
        // absent.
        assertEquals(
            listOf(
                "srv: serve → dart run bin/server.dart @.",
                "srv: migrate → dart run bin/migrate.dart @.",
                "srv: generate code → dart run build_runner build --delete-conflicting-outputs @. (offered)",
                "srv: generate code on save → dart run build_runner watch --delete-conflicting-outputs @.",
                "srv: pub get → dart pub get @. (needed)",
            ),
            runs(
                "pubspec.yaml" to "name: srv\nexecutables: {serve: server}\ndependencies: {shelf: ^1.4.0}\n" +
                    "dev_dependencies: {test: ^1.24.0, build_runner: ^2.4.0}\n",
                "bin/server.dart" to "", "bin/migrate.dart" to "",
            ),
        )
        assertEquals(listOf(TestCommand("dart", ".", listOf("dart", "test", "test/a_test.dart"))), tests("test/a_test.dart"))
    }

    @Test
    fun `sbt - one run per project, and testOnly in the file's project`() {
        // Each lazy val project declared with a folder gives a run named after that project.
        assertEquals(
            listOf("core: run → sbt core/run @.", "app: run → sbt app/run @."),
            runs(
                "build.sbt" to "lazy val core = project.in(file(\"core\"))\nlazy val app = (project in file(\"app\")).dependsOn(core)\n",
                "core/src/main/scala/Util.scala" to "", "app/src/main/scala/Main.scala" to "",
            ),
        )
        // A file under core/ selects the core project, and testOnly takes the class name with a
        // leading * wildcard.
        assertEquals(listOf(TestCommand("sbt", ".", listOf("sbt", "core/testOnly *UtilSpec"))), tests("core/src/test/scala/UtilSpec.scala"))
    }

    @Test
    fun `mill - runs its modules through the wrapper, not a grouping Module, and testOnly in the test module`() {
        // web and tools extend Module, plain or qualified, so they get no run of their own, and
        // neither does foo's nested test object.
        assertEquals(
            listOf("foo: run → ./mill foo.run @.", "web.client: run → ./mill web.client.run @.", "tools.cli: run → ./mill tools.cli.run @."),
            runs(
                "build.mill" to "object foo extends ScalaModule {\n  object test extends ScalaTests with TestModule.Munit\n}\n" +
                    "object web extends Module {\n  object client extends ScalaModule\n}\nobject tools extends mill.Module {\n  object cli extends JavaModule\n}\n",
                "mill*" to "",
            ),
        )
        // A file under foo/test/src maps to the foo.test module.
        assertEquals(listOf(TestCommand("mill", ".", listOf("./mill", "foo.test.testOnly", "*BarTest"))), tests("foo/test/src/BarTest.scala"))
    }

    @Test
    fun `dotnet - launch profiles, watch and restore, and the test project's command`() {
        val settings = """{"profiles":{"http":{"commandName":"Project","applicationUrl":"http://localhost:5080"},
            "https":{"commandName":"Project","applicationUrl":"https://localhost:7080;http://localhost:5080"}}}"""
        assertEquals(
            listOf(
                "Api.Tests: restore → dotnet restore Api.Tests.csproj @Api.Tests (offered)",
                "Api: http → dotnet run --project Api.csproj --launch-profile http @Api http://localhost:5080",
                "Api: https → dotnet run --project Api.csproj --launch-profile https @Api http://localhost:5080",
                "Api: watch → dotnet watch --project Api.csproj @Api http://localhost:5080",
                "Api: restore → dotnet restore Api.csproj @Api (offered)",
            ),
            runs(
                "Api/Api.csproj" to "<Project Sdk=\"Microsoft.NET.Sdk.Web\"></Project>",
                "Api/Properties/launchSettings.json" to settings,
                "Api.Tests/Api.Tests.csproj" to
                    "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup><PackageReference Include=\"Microsoft.NET.Test.Sdk\" /></ItemGroup></Project>",
            ),
        )
        // A file in Api.Tests runs dotnet test on that project, with a FullyQualifiedName~ filter
        // built from the class name.
        assertEquals(
            listOf(TestCommand("dotnet", "Api.Tests", listOf("dotnet", "test", "Api.Tests.csproj", "--filter", "FullyQualifiedName~FooTests"))),
            tests("Api.Tests/FooTests.cs"),
        )
    }
}
