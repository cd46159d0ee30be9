/*
 * Checks the run suggestions and test commands offered for native and container build systems,
 * among them CMake, Meson, Ninja, Buck2, xmake, Autotools, qmake, SCons, Waf, Make, SwiftPM and
 * Docker Compose. Each test lays out a small project tree, passes it to found or suggest from the
 * SuggestionTest base class, and flattens each RunSuggestionResponse into one pipe-separated line,
 * so a single assertEquals fixes both the order and the fields of every suggestion. The cmakeReply
 * and mesonDir helpers add the configured-build metadata that the CMake and Meson cases read. The
 * tests helper returns the TestCommand list chosen for a single source file.
 */
package app.runner

import com.altatix.client.response.RunSuggestionResponse
import com.altatix.runner.toolchain.TestCommand
import kotlin.test.Test
import kotlin.test.assertEquals

class NativeSuggestionsTest : SuggestionTest() {
    /** `toolchain | name | command line | cwd[ | app URL]` */
    private fun RunSuggestionResponse.line() = definition.let { d ->
        listOfNotNull(toolchainId, d.name, RunConfigValidator.commandLine(d).joinToString(" "), d.cwd, d.appUrl).joinToString(" | ")
    }

    /**
     * Keeps only the line form of each suggestion, for tests that check neither reason nor
     * environment.
     */
    private fun suggest(vararg files: Pair<String, String>) = found(*files).map { it.line() }

    /** A configured CMake tree whose File API reply `index-[stamp]` lists [targets] (name to type). */
    private fun cmakeReply(tree: String, stamp: String, config: String, vararg targets: Pair<String, String>) {
        // The index file named after stamp points to a codemodel file, which names one
        // configuration and lists one reference per target. Each reference points to a target file
        // holding its type and a single artifact whose path is the target name. For stamp "2" with
        // app and core, this writes index-2.json, cm-2.json, t-app.json and t-core.json, plus an
        // empty CMakeCache.txt at the tree root.
        val reply = "$tree/.cmake/api/v1/reply"
        val refs = targets.joinToString(",") { """{"name":"${it.first}","jsonFile":"t-${it.first}.json"}""" }
        write(
            "$tree/CMakeCache.txt" to "",
            "$reply/index-$stamp.json" to """{"objects":[{"kind":"codemodel","version":{"major":2,"minor":6},"jsonFile":"cm-$stamp.json"}]}""",
            "$reply/cm-$stamp.json" to """{"configurations":[{"name":"$config","targets":[$refs]}]}""",
            *targets.map { (n, type) -> "$reply/t-$n.json" to """{"name":"$n","type":"$type","artifacts":[{"path":"$n"}]}""" }
                .toTypedArray(),
        )
    }

    /**
     * intro-targets.json lists each target with an absolute filename under the real path of root,
     * which has symlinks resolved. meson-info.json is written only when configured is true, and
     * the Meson test expects a folder without it to give no suggestions.
     */
    private fun mesonDir(build: String, configured: Boolean, vararg targets: Pair<String, String>) {
        val real = root.toRealPath()
        val list = targets.joinToString(",") { (n, type) -> """{"name":"$n","type":"$type","filename":["$real/$build/$n"]}""" }
        write("$build/meson-info/intro-targets.json" to "[$list]")
        if (configured) write("$build/meson-info/meson-info.json" to "{}")
    }

    @Test
    fun `CMake runs the executables of a configured tree and tests with the matching one`() {
        // The sources and both binaries are written empty; only their paths are needed.
        write("src/main.cpp" to "", "tests/parser_test.cpp" to "", "build/my_app" to "", "build/parser_test" to "")
        cmakeReply("build", "1", "Debug", "my_app" to "EXECUTABLE", "parser_test" to "EXECUTABLE")
        val cmakeLists = "project(demo CXX)\nadd_executable(my_app src/main.cpp)\nadd_executable(parser_test tests/parser_test.cpp)\n"
        // With a single configured tree, a name is the target plus the configuration. The next
        // test shows the tree folder appended once two trees are configured.
        assertEquals(
            listOf(
                "cmake | my_app · Debug | ./build/my_app | .",
                "cmake | parser_test · Debug | ./build/parser_test | .",
            ),
            suggest("CMakeLists.txt" to cmakeLists),
        )
        // The binary runs from the project root, cwd ".", through its path inside the build tree.
        val parserTest = listOf(TestCommand("cmake", ".", listOf("./build/parser_test")))
        // parser_test.cpp carries the same name as the parser_test target, so that target is
        // chosen.
        assertEquals(parserTest, tests("tests/parser_test.cpp"))
        // The only target named like a test runs for a file no target is named after.
        assertEquals(parserTest, tests("src/util.cpp"))
    }

    @Test
    fun `CMake reads the newest reply of every tree layout and skips libraries`() {
        // This tree gets two replies. Only stamp 2's targets appear in the result, so stale, which
        // only the stamp-1 reply lists, gives nothing.
        cmakeReply("cmake-build-release", "1", "Release", "stale" to "EXECUTABLE")
        // core is a STATIC_LIBRARY and is not offered.
        cmakeReply("cmake-build-release", "2", "Release", "app" to "EXECUTABLE", "core" to "STATIC_LIBRARY")
        // out/build/x64 is a second tree layout. Its Debug build sits beside the Release build of
        // cmake-build-release.
        cmakeReply("out/build/x64", "1", "Debug", "app" to "EXECUTABLE")
        assertEquals(
            listOf(
                "cmake | app · Release · cmake-build-release | ./cmake-build-release/app | .",
                "cmake | app · Debug · out/build/x64 | ./out/build/x64/app | .",
            ),
            suggest("CMakeLists.txt" to "project(demo)\n"),
        )
    }

    @Test
    fun `a CMake test file runs the target named exactly after it, else ctest when several are tests`() {
        // Two of the three executables, app_test and io_test, are named like tests.
        cmakeReply("build", "1", "Debug", "app" to "EXECUTABLE", "app_test" to "EXECUTABLE", "io_test" to "EXECUTABLE")
        write("CMakeLists.txt" to "project(demo)\n")
        // tests/app_test.cpp matches the target app_test exactly, so only that binary runs.
        assertEquals(listOf(TestCommand("cmake", ".", listOf("./build/app_test"))), tests("tests/app_test.cpp"))
        // src/main.c matches no target, and two targets are test-named, so ctest runs over the
        // build folder. By contrast, the first test had a single test-named target, which ran
        // directly.
        assertEquals(
            listOf(TestCommand("cmake", ".", listOf("ctest", "--test-dir", "build", "--output-on-failure"))),
            tests("src/main.c"),
        )
    }

    @Test
    fun `Meson reads only configured build directories, sorted, and only their executables`() {
        // util is a static library, so only hello is taken from build-rel.
        mesonDir("build-rel", true, "hello" to "executable", "util" to "static library")
        // aaa has no meson-info.json. Its stale target is left out even though the folder name
        // sorts first.
        mesonDir("aaa", false, "stale" to "executable")
        mesonDir("build-dbg", true, "hello" to "executable")
        // Expected order is build-dbg before build-rel, although build-rel was written first. The
        // executable 'x' declared in src/meson.build appears nowhere, so the offered targets come
        // from intro-targets.json and not from the meson.build files.
        assertEquals(
            listOf("meson | hello · build-dbg | ./build-dbg/hello | .", "meson | hello · build-rel | ./build-rel/hello | ."),
            suggest("meson.build" to "project('demo', 'c')\nsubdir('src')\n", "src/meson.build" to "executable('x', 'x.c')\n"),
        )
    }

    @Test
    fun `Ninja builds a hand-written build file, not a generated one`() {
        // These markers make cm a CMake build folder and mb a Meson build folder, and neither of
        // their build.ninja files is offered. gen's file is skipped by its generated-by header.
        // That leaves native, run as plain ninja with cwd native.
        write("cm/CMakeCache.txt" to "", "mb/meson-info/meson-info.json" to "{}")
        assertEquals(
            listOf("ninja | ninja | ninja | native"),
            suggest(
                "native/build.ninja" to "rule cc\n  command = cc \$in -o \$out\nbuild hello: cc hello.c\n",
                "cm/build.ninja" to "rule cc\n",
                "mb/build.ninja" to "rule cc\n",
                "gen/build.ninja" to "# This file is generated by gyp.\nrule cc\n",
            ),
        )
    }

    @Test
    fun `Buck2 runs the binaries of the repository root's cells`() {
        // lib's cxx_library is not a binary and gives nothing. tools has its own .buckconfig, yet
        // its rust_binary appears as //tools:gen with cwd ".", so it is run from the repository
        // root.
        val found = found(
            ".buckconfig" to "[cells]\n  root = .\n  prelude = prelude\n",
            "app/BUCK" to "load(\"@prelude//:rules.bzl\", \"cxx_binary\")\ncxx_binary(name = \"main\", srcs = [\"main.cpp\"])\n",
            "lib/BUCK" to "cxx_library(name = \"util\")\n",
            // A nested cell is read by the root, not as a project of its own.
            "tools/.buckconfig" to "[buildfile]\nname = BUCK\n",
            "tools/BUCK" to "rust_binary(\n    name = \"gen\",\n    srcs = glob([\"*.rs\"]),\n)\n",
        )
        // Both the name and the command are the full buck2 run line for the target.
        assertEquals(
            listOf("buck2 | buck2 run //app:main | buck2 run //app:main | .", "buck2 | buck2 run //tools:gen | buck2 run //tools:gen | ."),
            found.map { it.line() },
        )
        // The reason names the rule and the build file the binary was found in.
        assertEquals("cxx_binary declared in BUCK.", found[0].reason)
    }

    @Test
    fun `xmake runs the binary targets of the top file and of the files it includes`() {
        // Only binary-kind targets are offered, so util, of kind static, is not. The tools file
        // uses the call form without parentheses plus target_end(), and its gen target is still
        // found.
        assertEquals(
            // An included file's targets come where its includes() stands.
            listOf("xmake | xmake run gen | xmake run gen | .", "xmake | xmake run hello | xmake run hello | ."),
            suggest(
                "xmake.lua" to "includes(\"tools\")\ntarget(\"hello\")\n    set_kind(\"binary\")\n    add_files(\"src/*.c\")\n" +
                    "target(\"util\")\n    set_kind(\"static\")\n",
                "tools/xmake.lua" to "target \"gen\"\n    set_kind(\"binary\")\ntarget_end()\n",
            ),
        )
    }

    @Test
    fun `Autotools runs the programs its Makefile_am files declare, without check programs`() {
        // SUBDIRS leads to src/Makefile.am. greet runs as ./src/greet from the root, and the
        // check_PROGRAMS entry test_greet is not offered.
        assertEquals(
            listOf("autotools | greet | ./src/greet | ."),
            suggest(
                "configure.ac" to "AC_INIT([greet], [1.0])\nAM_INIT_AUTOMAKE([foreign])\n",
                "Makefile.am" to "SUBDIRS = src\n",
                "src/Makefile.am" to "bin_PROGRAMS = greet\ncheck_PROGRAMS = test_greet\n",
            ),
        )
    }

    @Test
    fun `Makefile_am programs span continuations, skip comments and variables`() {
        // The backslash continues bin_PROGRAMS onto the next line, so both one and two are taken,
        // while $(OPTIONAL) is dropped. += in sbin_PROGRAMS also counts, the trailing # comment is
        // ignored, and noinst_PROGRAMS inside an if block is still read.
        val found = suggest(
            // No AM_INIT_AUTOMAKE: the Makefile.am beside configure.ac makes it an Automake project.
            "configure.ac" to "AC_INIT([t], [1])\n",
            "Makefile.am" to "bin_PROGRAMS = one \\\n    two \$(OPTIONAL)\nsbin_PROGRAMS += daemon # the server\n" +
                "if TOOLS\nnoinst_PROGRAMS = tools/gen\nendif\n",
        )
        // Each line is cut to name and command. tools/gen is named gen but runs as ./tools/gen.
        assertEquals(
            listOf("one | ./one", "two | ./two", "daemon | ./daemon", "gen | ./tools/gen"),
            found.map { it.split(" | ").let { p -> "${p[1]} | ${p[2]}" } },
        )
    }

    @Test
    fun `qmake configures a pro file in build and makes it`() {
        // The whole build is a single /bin/sh -c script run in gui. It creates build, enters it,
        // runs qmake against ../viewer.pro and then make, and set -e stops at the first failing
        // step. The name comes from the .pro file name.
        assertEquals(
            listOf("qmake | qmake viewer | /bin/sh -c set -e\nmkdir -p build\ncd build\nqmake ../viewer.pro\nmake | gui"),
            suggest("gui/viewer.pro" to "QT += widgets\nSOURCES += main.cpp\n"),
        )
    }

    @Test
    fun `SCons builds and cleans the default targets`() {
        // Any SConstruct gives two runs, a build and a clean, both from the folder holding it.
        assertEquals(listOf("scons | scons | scons | .", "scons | scons -c | scons -c | ."), suggest("SConstruct" to "Program('hello.c')\n"))
    }

    @Test
    fun `Waf configures and builds, then runs each command the wscript defines`() {
        // Only audio has this file, and only audio's commands start with ./waf. plain, without it,
        // runs python3 waf.
        write("audio/waf*" to "#!/usr/bin/env python3\n")
        // options, configure and build fold into one configure build command, and lint becomes its
        // own command. The _helper function and the nested def give nothing.
        val wscript = "def options(opt):\n    pass\ndef configure(conf):\n    pass\ndef build(bld):\n    pass\n" +
            "def lint(ctx):\n    pass\ndef _helper():\n    def nested(): pass\n"
        assertEquals(
            listOf(
                "waf | waf configure build | ./waf configure build | audio",
                "waf | waf lint | ./waf lint | audio",
                "waf | waf configure build | python3 waf configure build | plain",
            ),
            suggest(
                "audio/wscript" to wscript,
                "plain/wscript" to "def configure(conf):\n    pass\n",
                // A sub-wscript without configure is recursed into, not a project.
                "audio/src/wscript" to "def build(bld):\n    pass\n",
            ),
        )
    }

    @Test
    fun `Make runs each target with its note`() {
        // A ## note after a target becomes its reason. test has no note and gets the default
        // reason. The .PHONY line is not offered as a target.
        val found = found("Makefile" to ".PHONY: build test\nbuild: ## Compile everything\n\tcc -o app main.c\ntest:\n\t./app --test\n")
        assertEquals(
            listOf("make | make build | make build | . | Compile everything", "make | make test | make test | . | Target declared in Makefile."),
            found.map { "${it.line()} | ${it.reason}" },
        )
    }

    @Test
    fun `Make reads the makefile make picks and only its explicit targets`() {
        // This file is picked over ops/Makefile, so other: is never offered. Variable assignments
        // and .DEFAULT_GOAL give no targets. all run:: gives two targets in order. The %.o pattern
        // rule and the $(BIN) target are skipped, leaving all, run and clean.
        val gnu = "CC := cc\nOBJS = a.o\n.DEFAULT_GOAL := all\nall run:: \$(OBJS) ## Build and run\n" +
            "%.o: %.c\n\t\$(CC) -c \$<\n\$(BIN): a.o\nclean:\n\trm -f *.o\n"
        assertEquals(
            listOf("make | make all | make all | ops", "make | make run | make run | ops", "make | make clean | make clean | ops"),
            suggest("ops/GNUmakefile" to gnu, "ops/Makefile" to "other:\n"),
        )
    }

    @Test
    fun `SwiftPM runs executable products and targets, and tests with a filter under Tests`() {
        val manifest = """
            // swift-tools-version:5.9
            import PackageDescription
            let package = Package(
                name: "Greeter",
                products: [.executable(name: "greet", targets: ["GreetCLI"])],
                targets: [
                    .executableTarget(name: "GreetCLI"), .executableTarget(name: "bench"),
                    .target(name: "GreeterCore"), .testTarget(name: "GreeterCoreTests"),
                ]
            )
        """.trimIndent()
        // Every SwiftPM run carries these two variables in its definition env.
        val env = mapOf("NSUnbufferedIO" to "YES", "OS_ACTIVITY_DT_MODE" to "YES")
        // Only greet and bench are offered. GreetCLI is not offered on its own; it is the target
        // of the greet product. The name prefix here is the folder cli, not the package name
        // Greeter.
        assertEquals(
            listOf("swift | cli: greet | swift run greet | pkg/cli $env", "swift | cli: bench | swift run bench | pkg/cli $env"),
            found("pkg/cli/Package.swift" to manifest).map { "${it.line()} ${it.definition.env}" },
        )
        // A file under Tests/<target>/ runs swift test filtered by its file name without .swift.
        assertEquals(
            listOf(TestCommand("swift", "pkg/cli", listOf("swift", "test", "--filter", "FooTests"))),
            tests("pkg/cli/Tests/GreeterCoreTests/FooTests.swift"),
        )
        // A source file outside Tests runs the whole suite, with no filter.
        assertEquals(listOf(TestCommand("swift", "pkg/cli", listOf("swift", "test"))), tests("pkg/cli/Sources/GreetCLI/main.swift"))
    }

    @Test
    fun `Package_swift reading ignores comments but keeps strings holding slashes`() {
        val manifest = """
            let package = Package(
                name: "Tools",
                dependencies: [.package(url: "https://github.com/apple/swift-argument-parser", from: "1.3.0")],
                products: [
                    // .executable(name: "old", targets: ["Old"]),
                    .executable(
                        name: "tool",
                        targets: ["ToolMain"]
                    ),
                    .library(name: "ToolKit", targets: ["ToolKit"]),
                ],
                targets: [
                    .executableTarget(name: "ToolMain", dependencies: [.product(name: "ArgumentParser", package: "swift-argument-parser")]),
                    /* .executableTarget(name: "gone"), */
                    .executableTarget(name: "lint"),
                ]
            )
        """.trimIndent()
        // ToolMain is the target of product tool, so it does not appear again under its own name.
        assertEquals(listOf("swift | Tools: tool | swift run tool | .", "swift | Tools: lint | swift run lint | ."), suggest("Package.swift" to manifest))
    }

    @Test
    fun `Compose brings up the stack and each service, with its published web port as app URL`() {
        val compose = """
            services:
              db: { image: "postgres:16", ports: ["5432:5432"] }
              api: { build: ./api, ports: ["8080:80"] }
              web:
                image: nginx:1.27
                ports:
                  - target: 80
                    published: 3000
        """.trimIndent()
        val found = found("deploy/compose.yaml" to compose)
        val up = "docker compose -f compose.yaml up"
        // The stack comes first, then each service in file order. db publishes 5432 but gets no
        // app URL. api's "8080:80" gives host port 8080. web's long form gives 3000 from
        // published.
        assertEquals(
            listOf(
                "docker | deploy: compose up | $up | deploy",
                "docker | deploy: db | $up db | deploy",
                "docker | deploy: api | $up api | deploy | http://localhost:8080",
                "docker | deploy: web | $up web | deploy | http://localhost:3000",
            ),
            found.map { it.line() },
        )
        // The stack's reason counts the services and lists them in file order.
        assertEquals("Docker Compose: 3 services (db, api, web)", found[0].reason)
    }

    @Test
    fun `Compose ports give the first published non-backing host port`() {
        val compose = """
            services:
              bound: { image: a, ports: ["127.0.0.1:8081:80/tcp"] }
              mixed: { image: b, ports: ["3306:3306", "8082:8080"] }
              hidden: { image: c, ports: ["80"] }
              long: { image: d, ports: [{ target: 80, published: "9000" }] }
        """.trimIndent()
        // The one folder is listed before ops, although it was passed second. Within ops, bound
        // drops the host IP and /tcp, mixed skips 3306 for 8082, hidden publishes no host port and
        // gets no URL, and long reads a published value given as a string.
        assertEquals(
            listOf(
                // A single service is covered by the stack run alone.
                "docker | one: compose up | docker compose -f compose.yml up | one",
                "docker | ops: compose up | docker compose -f docker-compose.yml up | ops",
                "docker | ops: bound | docker compose -f docker-compose.yml up bound | ops | http://localhost:8081",
                "docker | ops: mixed | docker compose -f docker-compose.yml up mixed | ops | http://localhost:8082",
                "docker | ops: hidden | docker compose -f docker-compose.yml up hidden | ops",
                "docker | ops: long | docker compose -f docker-compose.yml up long | ops | http://localhost:9000",
            ),
            suggest("ops/docker-compose.yml" to compose, "one/compose.yml" to "services:\n  app: { image: x, ports: [\"8000:8000\"] }\n"),
        )
    }
}
