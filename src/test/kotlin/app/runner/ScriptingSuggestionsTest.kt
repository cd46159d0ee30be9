/*
 * Feeds small project trees to the suggestion finder and pins the runs it offers for Ruby, PHP,
 * Go, Cargo, Lua, R and Julia folders, the test command it builds for changed test files, and the
 * manifest readers those suggestions rest on. found, tests and root come from SuggestionTest; runs
 * flattens each suggestion into one line, so one assertEquals checks a whole folder's list, order
 * included. In these trees, setup steps marked needed come first, and install or restore steps
 * marked offered come last once dependencies look present.
 */
package app.runner

import com.altatix.projectmodel.lua.Rockspec
import com.altatix.projectmodel.php.ComposerManifest
import com.altatix.projectmodel.php.ComposerScript
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.runner.toolchain.TestCommand
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The Ruby, PHP, Go, Cargo, Lua, R and Julia suggestions and test commands, on real folders. */
class ScriptingSuggestionsTest : SuggestionTest() {
    /** What the IDE lists: `name → argv @cwd (kind)`, plus ` env` / ` url` where set. */
    private fun runs(vararg entries: Pair<String, String>): List<String> = found(*entries).map {
        // The argv comes from RunConfigValidator.commandLine, the same one a run would get, so
        // shell and direct launches print alike; the env map prints as {A=B, ...}.
        val d = it.definition
        "${d.name} → ${RunConfigValidator.commandLine(d).joinToString(" ")} @${d.cwd}" +
            (it.kind?.let { k -> " ($k)" } ?: "") + (d.appUrl?.let { u -> " $u" } ?: "") +
            (d.env.takeIf { e -> e.isNotEmpty() }?.let { e -> " $e" } ?: "")
    }

    @Test
    fun `ruby - a Rails app with RSpec, and its test commands`() {
        // Gemfile.lock exists, so install is only offered and goes last; .env.example yields a
        // needed copy step that goes first; bin/dev and bin/rails each give a run.
        assertEquals(
            listOf(
                "blog: create .env → cp -n .env.example .env @blog (needed)",
                "blog: dev → bin/dev @blog",
                "blog: server → bin/rails server @blog",
                "blog: install → bundle install @blog (offered)",
            ),
            runs(
                "blog/Gemfile" to "gem \"rails\"\ngroup :test do\n  gem 'rspec-rails'\nend\n",
                "blog/Gemfile.lock" to "", "blog/config/application.rb" to "", "blog/bin/dev" to "",
                "blog/bin/rails" to "", "blog/.env.example" to "",
            ),
        )
        // rspec-rails in the test group makes a spec file run through bundle exec rspec, with the
        // path relative to the app folder.
        assertEquals(
            listOf(TestCommand("ruby", "blog", listOf("bundle", "exec", "rspec", "spec/models/post_spec.rb"))),
            tests("blog/spec/models/post_spec.rb"),
        )
        // A file under test/ in a Rails app runs with bin/rails test instead.
        assertEquals(listOf("bin/rails", "test", "test/post_test.rb"), tests("blog/test/post_test.rb").single().args)
    }

    @Test
    fun `ruby - a Rack app installs first without a lock, plain minitest without Rails`() {
        // With no Gemfile.lock, install is needed and comes before the rackup run from config.ru.
        assertEquals(
            listOf("rack: install → bundle install @rack (needed)", "rack: rackup → bundle exec rackup @rack"),
            runs("rack/Gemfile" to "gem 'rack'\n", "rack/config.ru" to ""),
        )
        // Without Rails or RSpec, plain ruby loads the spec with test and lib on the load path,
        // requiring each argument by expanded path.
        assertEquals(
            listOf("bundle", "exec", "ruby", "-Itest", "-Ilib", "-e", "ARGV.each { |f| require File.expand_path(f) }", "spec/a_spec.rb"),
            tests("rack/spec/a_spec.rb").single().args,
        )
    }

    @Test
    fun `php - a Laravel app's install, scripts and server, and its test command`() {
        val composer = """{"require":{"laravel/framework":"^11"},"require-dev":{"phpunit/phpunit":"^11"},
            "scripts":{"post-install-cmd":"x","dev":"npx concurrently","test":"phpunit"},
            "scripts-descriptions":{"test":"Run the test suite"}}"""
        // With no vendor folder, install is needed; post-install-cmd is not listed, while dev and
        // test become composer run-script with --timeout=0, and artisan adds php artisan serve.
        assertEquals(
            listOf(
                "app: install → composer install @app (needed)",
                "app: dev → composer run-script --timeout=0 dev @app",
                "app: serve → php artisan serve @app",
                "app: test → composer run-script --timeout=0 test @app",
            ),
            runs("app/composer.json" to composer, "app/artisan" to ""),
        )
        // phpunit in require-dev gives vendor/bin/phpunit, with the file relative to app.
        assertEquals(
            listOf(TestCommand("php", "app", listOf("vendor/bin/phpunit", "tests/FooTest.php"))),
            tests("app/tests/FooTest.php"),
        )
    }

    @Test
    fun `php - the built-in server, install last once vendor exists, pest over phpunit`() {
        // No artisan but a public/index.php gives the built-in server on port 8000 serving public;
        // vendor/ exists, so install is offered and comes last.
        assertEquals(
            listOf("site: serve → php -S localhost:8000 -t public @site", "site: install → composer install @site (offered)"),
            runs(
                "site/composer.json" to """{"require-dev":{"phpunit/phpunit":"1","pestphp/pest":"2"}}""",
                "site/public/index.php" to "", "site/vendor/" to "",
            ),
        )
        // With both pest and phpunit required, pest runs the test.
        assertEquals(listOf("vendor/bin/pest", "tests/A.php"), tests("site/tests/A.php").single().args)
    }

    @Test
    fun `go - air and one run per main package, and its test command`() {
        // Both main packages get a go run, named run at the root and by folder below it, even
        // behind a build tag and a block comment; cmd/lib declares main_test and is skipped.
        // .air.toml gives air with no flags.
        assertEquals(
            listOf("svc: air → air @svc", "svc: run → go run . @svc", "svc: worker → go run ./cmd/worker @svc"),
            runs(
                "svc/go.mod" to "module svc\n", "svc/.air.toml" to "",
                "svc/main.go" to "// Command svc.\npackage main\n",
                "svc/cmd/worker/main.go" to "//go:build linux\n\n/* worker */\npackage main\n",
                "svc/cmd/lib/lib.go" to "package main_test\n",
            ),
        )
        // Two changed files in different packages become one go test over ./api and ., in the
        // order given.
        assertEquals(
            listOf(TestCommand("go", "svc", listOf("go", "test", "./api", "."))),
            tests("svc/api/x_test.go", "svc/main_test.go"),
        )
    }

    @Test
    fun `go - air with its own config and a wails app`() {
        // air.toml, unlike .air.toml, is passed with -c; wails.json adds wails dev, and app.go in
        // package app gives no go run.
        assertEquals(
            listOf("desk: air → air -c air.toml @desk", "desk: wails dev → wails dev @desk"),
            runs("desk/go.mod" to "", "desk/air.toml" to "", "desk/wails.json" to "{}", "desk/app.go" to "package app"),
        )
    }

    @Test
    fun `cargo - run, bins and examples, a Trunk app first, and its test command`() {
        // The shared env prefix is left open so each line can append RUST_LOG before closing the
        // brace.
        val env = "{CARGO_TERM_COLOR=always, RUST_BACKTRACE=1"
        // Trunk.toml's port 3000 sets the trunk serve URL and puts it first; the package run, the
        // [[bin]] cli, src/bin/worker and examples/demo follow, each with RUST_LOG=info, which the
        // trunk run lacks. The root folder shows as a dot.
        assertEquals(
            listOf(
                "foo: trunk serve → trunk serve @. http://127.0.0.1:3000 $env}",
                "foo: run → cargo run @. $env, RUST_LOG=info}",
                "foo: cli → cargo run --bin cli @. $env, RUST_LOG=info}",
                "foo: worker → cargo run --bin worker @. $env, RUST_LOG=info}",
                "foo: example demo → cargo run --example demo @. $env, RUST_LOG=info}",
            ),
            runs(
                "Cargo.toml" to "[package]\nname = \"foo\"\n[[bin]]\nname = \"cli\"\npath = \"src/cli.rs\"\n" +
                    "[dependencies]\nenv_logger = \"0.11\"\n",
                "Trunk.toml" to "[serve]\nport = 3000\n",
                "src/main.rs" to "", "src/cli.rs" to "", "src/bin/worker.rs" to "", "examples/demo.rs" to "",
            ),
        )
        // Each integration test, whether a single file or a folder with main.rs, becomes its own
        // --test flag in one cargo test.
        assertEquals(
            listOf(TestCommand("cargo", ".", listOf("cargo", "test", "--test", "api", "--test", "db"))),
            tests("tests/api.rs", "tests/db/main.rs"),
        )
        // Once src/lib.rs is among the changed files, the command falls back to plain cargo test.
        assertEquals(listOf("cargo", "test"), tests("tests/api.rs", "src/lib.rs").single().args)
    }

    @Test
    fun `cargo - the first web framework wins - Leptos, Dioxus, Tauri`() {
        val env = "{CARGO_TERM_COLOR=always, RUST_BACKTRACE=1}"
        // a has Leptos metadata and a dioxus dependency, and only leptos watch appears, with its
        // URL from site-addr; b's dioxus dependency wins over its tauri.conf.json; c, with only
        // tauri.conf.json, gets cargo tauri dev.
        assertEquals(
            listOf(
                "a: leptos watch → cargo leptos watch @a http://127.0.0.1:3000 $env",
                "b: dx serve → dx serve @b $env",
                "c: tauri dev → cargo tauri dev @c $env",
            ),
            runs(
                "a/Cargo.toml" to "[package.metadata.leptos]\nsite-addr = \"127.0.0.1:3000\"\n[dependencies]\ndioxus = \"0.6\"\n",
                "b/Cargo.toml" to "[dependencies]\ndioxus = \"0.6\"\n", "b/tauri.conf.json" to "{}",
                "c/Cargo.toml" to "", "c/tauri.conf.json" to "{}",
            ),
        )
    }

    @Test
    fun `lua - rockspec programs with LUA_PATH and deps install, and busted`() {
        // Holds a trailing Lua comment, a modules table and a bin entry under install, plus a
        // busted test type.
        val rockspec = """
            package = "hello" -- the rock
            build = { type = "builtin", modules = { ["hello.util"] = "src/hello/util.lua" },
                      install = { bin = { hello = "bin/hello.lua" } } }
            test = { type = "busted" }
        """.trimIndent()
        // Modules under src put src/?.lua and src/?/init.lua on LUA_PATH; the trailing ;; makes
        // Lua append its default path.
        val env = "{LUA_PATH=src/?.lua;src/?/init.lua;;}"
        // Names come from the rockspec's package, hello, not from the folder game; the bin entry
        // runs with lua, and install names the rockspec file.
        assertEquals(
            listOf(
                "hello: hello → lua bin/hello.lua @game $env",
                "hello: install → luarocks install --deps-only hello-1.0-1.rockspec @game (offered) $env",
            ),
            runs("game/hello-1.0-1.rockspec" to rockspec),
        )
        // The busted test type makes a spec file run with busted, relative to the rockspec folder.
        assertEquals(
            listOf(TestCommand("lua", "game", listOf("busted", "spec/util_spec.lua"))),
            tests("game/spec/util_spec.lua"),
        )
    }

    @Test
    fun `lua - a LOVE game, a plain main lua, and no busted without a busted project`() {
        // main.lua beside conf.lua runs with love ., while main.lua alone runs with lua; neither
        // rockspec has modules, so no LUA_PATH appears, and cli's entries come before love's
        // though love's files are listed first.
        assertEquals(
            listOf(
                "cli: main → lua main.lua @cli", "cli: install → luarocks install --deps-only cli-1.rockspec @cli (offered)",
                "love: love → love . @love", "love: install → luarocks install --deps-only love-1.rockspec @love (offered)",
            ),
            runs(
                "love/love-1.rockspec" to "package = 'love'", "love/main.lua" to "", "love/conf.lua" to "",
                "cli/cli-1.rockspec" to "package = 'cli'", "cli/main.lua" to "",
            ),
        )
        // The cli rockspec declares no busted test type, so a spec file gets no test command.
        assertEquals(emptyList(), tests("cli/spec/a_spec.lua"))
    }

    @Test
    fun `r - renv restore and a Shiny app, and testthat`() {
        // renv.lock without renv/library makes restore needed and first; app.R gives a Shiny run
        // on port 3838 with its URL, named after DESCRIPTION's Package field.
        assertEquals(
            listOf(
                "report: restore → Rscript -e renv::restore(prompt = FALSE) @stats/report (needed)",
                "report: shiny → Rscript -e shiny::runApp('.', port = 3838, launch.browser = FALSE) @stats/report http://127.0.0.1:3838",
            ),
            runs("stats/report/DESCRIPTION" to "Package: report\n", "stats/report/renv.lock" to "{}", "stats/report/app.R" to ""),
        )
        // testthat loads the package from source and tests each file passed as an argument.
        val script = "invisible(lapply(commandArgs(TRUE), testthat::test_file, load_package = \"source\"))"
        assertEquals(
            listOf(TestCommand("r", "stats/report", listOf("Rscript", "-e", script, "tests/testthat/test-sum.R"))),
            tests("stats/report/tests/testthat/test-sum.R"),
        )
    }

    @Test
    fun `r - plumber, a main script, and a restore already done`() {
        // plumber.R gives a run on port 8000 with its URL; job has renv/library, so restore is
        // offered and last; main.R runs but run.R does not, and folders without a Package name use
        // the folder name.
        assertEquals(
            listOf(
                "api: plumber → Rscript -e plumber::pr_run(plumber::pr('plumber.R'), port = 8000) @api http://127.0.0.1:8000",
                "job: main → Rscript main.R @job",
                "job: restore → Rscript -e renv::restore(prompt = FALSE) @job (offered)",
            ),
            runs(
                "api/DESCRIPTION" to "", "api/plumber.R" to "",
                "job/renv.lock" to "{}", "job/renv/library/" to "", "job/main.R" to "", "job/run.R" to "",
            ),
        )
    }

    @Test
    fun `julia - instantiate and scripts, and Pkg test`() {
        // Without Manifest.toml, instantiate is needed and first; main.jl and bin/serve.jl run
        // under --project=., while bin/tools/x.jl, one folder deeper, is not offered. The name
        // comes from Project.toml.
        assertEquals(
            listOf(
                "Hello: instantiate → julia --project=. -e using Pkg; Pkg.instantiate() @. (needed)",
                "Hello: main → julia --project=. main.jl @.",
                "Hello: serve → julia --project=. bin/serve.jl @.",
            ),
            runs("Project.toml" to "name = \"Hello\"\n", "main.jl" to "", "bin/serve.jl" to "", "bin/tools/x.jl" to ""),
        )
        // Any file under test/ runs the whole suite through Pkg.test.
        assertEquals(
            listOf(TestCommand("julia", ".", listOf("julia", "--project=.", "-e", "using Pkg; Pkg.test()"))),
            tests("test/foo_tests.jl"),
        )
    }

    @Test
    fun `julia - a REPL when there is no script, instantiate last with a manifest`() {
        // JuliaProject.toml counts as a project file; with no script there is a REPL, and with
        // Manifest.toml present, instantiate is only offered.
        assertEquals(
            listOf(
                "lab: repl → julia --project=. @lab",
                "lab: instantiate → julia --project=. -e using Pkg; Pkg.instantiate() @lab (offered)",
            ),
            runs("lab/JuliaProject.toml" to "[deps]\n", "lab/Manifest.toml" to ""),
        )
    }

    @Test
    fun `setup - create env from the first template, make a wrapper runnable, until done`() {
        // A Gradle project whose gradlew is not executable, with two env templates.
        val gradle = arrayOf(
            "svc/build.gradle.kts" to "plugins { application }", "svc/gradlew" to "",
            "svc/example.env" to "", "svc/.env.sample" to "",
        )
        // Only setup lines are kept: chmod for the wrapper and a copy from .env.sample rather than
        // example.env; cp -n never overwrites an existing .env.
        assertEquals(
            listOf(
                "svc: make gradlew runnable → chmod +x gradlew @svc (needed)",
                "svc: create .env → cp -n .env.sample .env @svc (needed)",
            ),
            runs(*gradle).filter { "chmod" in it || " cp " in it },
        )
        // Making gradlew executable and then adding .env to the same tree should clear both steps.
        root.resolve("svc/gradlew").toFile().setExecutable(true)
        assertEquals(emptyList(), runs("svc/.env" to "").filter { "chmod" in it || " cp " in it })
    }

    @Test
    fun `composer reading - scripts in order with descriptions, require-dev counts, no object is null`() {
        val manifest = ComposerManifest.parse(
            """{"scripts":{"b":"x","a":["y"]},"scripts-descriptions":{"a":"A!","b":1},"require-dev":{"x/y":"1"}}""",
        )!!
        // Scripts keep their JSON order, b before a; an array command is accepted, and a
        // non-string description becomes null.
        assertEquals(listOf(ComposerScript("b", null), ComposerScript("a", "A!")), manifest.scripts)
        // requires matches whole package names only.
        assertEquals(true to false, manifest.requires("x/y") to manifest.requires("x"))
        // A top-level array and broken JSON both give null rather than throwing.
        assertNull(ComposerManifest.parse("[1]"))
        assertNull(ComposerManifest.parse("{oops"))
    }

    @Test
    fun `Gemfile reading - gems in groups and parentheses count, comments and gemspec do not`() {
        val gemfile = Gemfile.parse("gemspec\ngroup :test do\n  gem(\"rspec\", \"~> 3\")\nend\n# gem 'rails'\ngem 'x' # gem 'y'\n")
        // gemspec adds nothing; a gem inside a group and one written with parentheses count, while
        // a commented-out line or trailing comment does not.
        assertEquals(listOf(true, false, true, false), listOf("rspec", "rails", "x", "y").map(gemfile::has))
    }

    @Test
    fun `rockspec reading - bracket keys, array bins, long strings, comments, concatenation, broken text`() {
        // The block comment hides an older package line, and the description's long bracket holds
        // ]] and a quote without ending early.
        val rockspec = Rockspec.parse(
            """
            --[[ package = "old" ]]
            package = "ro" .. 'ck'
            description = { detailed = [==[ a ]] "b" ]==] }
            build = { modules = { ["a.b"] = "lua/a/b.lua", c = { "x" } },
                      install = { bin = { "bin/tool.lua", [ "run" ] = 'r.lua' } } }
            test = { type = "busted", flags = { -1 } }
            """.trimIndent(),
        )!!
        // The two concatenated literals join into one name.
        assertEquals("rock", rockspec.name)
        // An array bin entry is named after its file, tool from bin/tool.lua, and a bracket key
        // with spaces keeps its bare name.
        assertEquals(mapOf("tool" to "bin/tool.lua", "run" to "r.lua"), rockspec.programs)
        // Module c maps to a table rather than a path and is left out.
        assertEquals(mapOf("a.b" to "lua/a/b.lua"), rockspec.modules)
        assertEquals("busted", rockspec.testType)
        // An unclosed string or an unclosed table gives null.
        assertNull(Rockspec.parse("package = \"x"))
        assertNull(Rockspec.parse("build = { modules = {"))
    }

    @Test
    fun `Go package clause - after BOM, comments, build tags and a long header, or none`() {
        // A BOM, a build tag and a block comment mentioning package are skipped, and 5000 license
        // lines still reach package api; an unclosed comment, or package after an import, yields
        // null.
        assertEquals(
            listOf("main", "api", null, null),
            listOf(
                "\uFEFF// +build ignore\n\n/* package x\n*/ package main // c",
                "// license\n".repeat(5000) + "package api\n",
                "/* open",
                "import \"fmt\"\npackage main",
            ).map { SourceParser.parse(it).packageName },
        )
    }
}
