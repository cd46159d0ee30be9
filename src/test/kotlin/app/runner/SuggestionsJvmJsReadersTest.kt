/*
 * Checks the parsers and detectors that the JVM, JavaScript, Dart and .NET suggestions are built
 * from. Most cases call a reader directly on inline text and compare its structured result. Some
 * cases write real files into the temporary folder through the inherited write and found helpers,
 * because those readers walk the folder: package manager detection, FVM pins and pom reading. The
 * runs helper turns each engine suggestion into one string, so a whole list can be checked in one
 * assertion.
 */
package app.runner

import com.altatix.projectmodel.ShellWord
import com.altatix.projectmodel.dart.FlutterPins
import com.altatix.projectmodel.dart.Pubspec
import com.altatix.projectmodel.dotnet.MsBuildProject
import com.altatix.projectmodel.gradle.AndroidBlock
import com.altatix.projectmodel.gradle.GradleDependency
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleTask
import com.altatix.projectmodel.node.ScriptConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The readers the JVM, JavaScript, Dart and .NET suggestions rest on. */
class SuggestionsJvmJsReadersTest : SuggestionTest() {
    private fun runs(vararg entries: Pair<String, String>) = found(*entries).map {
        "${it.definition.name} → ${RunConfigValidator.commandLine(it.definition).joinToString(" ")} @${it.definition.cwd}" +
            (it.kind?.let { k -> " ($k)" } ?: "")
    }

    @Test
    fun `gradle DSL - Groovy and Kotlin plugins, dependencies, tasks and the android block`() {
        // The Groovy script mixes a plugins block, an apply line, a trailing comment, a
        // commented-out task and a one-line android block. The assertions below show which of
        // these the parser keeps.
        val groovy = BuildFileParser.parse(
            "build.gradle",
            """plugins {
              |  id 'java'
              |  id 'org.jetbrains.kotlin.jvm' version '2.0.0' apply false
              |}
              |apply plugin: 'application'
              |dependencies {
              |  implementation 'org.springframework.boot:spring-boot-starter-web:3.3.0' // web
              |  implementation project(':core')
              |}
              |
              |task hello { description = 'Says hi' }
              |/* task hidden { } */
              |android { defaultConfig { applicationId "a.b" }; productFlavors { free { } } }
              |""".trimMargin(),
        )
        // The Kotlin plugin marked apply false is absent. java and the applied application plugin
        // are both kept, in script order.
        assertEquals(listOf(GradlePlugin("java", false), GradlePlugin("application", false)), groovy.plugins)
        // The project(':core') dependency is kept as an entry with a null coordinate rather than
        // dropped, and the trailing // web comment is not part of the other coordinate.
        assertEquals(listOf(GradleDependency("org.springframework.boot:spring-boot-starter-web:3.3.0"), GradleDependency(null)), groovy.dependencies)
        // The task inside the block comment is not listed.
        assertEquals(listOf(GradleTask("hello", "Says hi")), groovy.tasks)
        // The flavor names and applicationId are both read from the single-line block, even though
        // nested blocks are separated only by `;`.
        assertEquals(AndroidBlock(listOf("free"), "a.b"), groovy.android)
        val kts = BuildFileParser.parse(
            "build.gradle.kts",
            """plugins { kotlin("jvm"); alias(libs.plugins.spring.boot); alias(libs.plugins.gone) }
              |application { mainClass.set("a.MainKt") }
              |tasks.register<Copy>("bundle") { description = "Bundles it" }
              |""".trimMargin(),
        )
        // Both `_` and `-` in an alias become `.`. The string form `id:version` and the table form
        // with version.ref both yield only the plugin id.
        val catalog = VersionCatalogParser.parse(
            "[plugins]\nspring_boot = \"org.springframework.boot:3.3.0\"\nkotlin-jvm = { id = \"org.jetbrains.kotlin.jvm\", version.ref = \"k\" }\n",
        )
        assertEquals(mapOf("spring.boot" to "org.springframework.boot", "kotlin.jvm" to "org.jetbrains.kotlin.jvm"), catalog)
        // alias(libs.plugins.gone) has no catalog entry, so it resolves to null.
        assertEquals(listOf("org.jetbrains.kotlin.jvm", "org.springframework.boot", null), kts.plugins.map { it.resolved(catalog) })
        assertEquals(listOf(GradleTask("bundle", "Bundles it")), kts.tasks)
        // The Groovy script applies the application plugin but has no application { } block, so
        // its application stays null.
        assertEquals(true, kts.application != null && groovy.application == null)
        // A null text and TOML that fails to parse ([[x) both give an empty map rather than an
        // exception.
        assertEquals(listOf(emptyMap<String, String>(), emptyMap()), listOf(VersionCatalogParser.parse(null), VersionCatalogParser.parse("[[x")))
    }

    @Test
    fun `pom reading - a parent pom gives nothing, a module runs the exec plugin through the parent's wrapper`() {
        // The same exec plugin is declared in both poms, so only the packaging separates the
        // results.
        val plugin = "<build><plugins><plugin><artifactId>exec-maven-plugin</artifactId></plugin></plugins></build>"
        // The wrapper exists only at the root. The module's command therefore climbs to it as
        // ../mvnw while running in api.
        write("mvnw*" to "")
        assertEquals(
            listOf("api: exec:java → ../mvnw compile exec:java @api"),
            runs("pom.xml" to "<project><packaging>pom</packaging>$plugin</project>", "api/pom.xml" to "<project>$plugin</project>"),
        )
        // An unterminated XML document makes read return null.
        write("bad/pom.xml" to "<project><build>")
        assertNull(MavenPomReader(ctx).read("bad/pom.xml"))
    }

    @Test
    fun `package manager - packageManager, then lock files, nearest folder first, and workspace roots`() {
        write(
            "package.json" to """{"workspaces":["packages/*"]}""",
            "packages/ui/package.json" to """{"packageManager":"yarn@4.1.0"}""",
            "packages/ui/pnpm-lock.yaml" to "",
            "tools/bun.lockb" to "",
            "tools/pnpm-workspace.yaml" to "",
            "tools/odd/package.json" to """{"packageManager":"volta@1.0.0"}""",
            "tools/odd/package-lock.json" to "{}",
        )
        // packages/ui/src gets yarn from packages/ui's packageManager, ahead of the pnpm lock in
        // the same folder. tools/odd does not use the unknown volta value and gets npm, matching
        // its package-lock.json. tools/x has no files, so the nearest folder, tools, gives bun.
        // The root has no lock and gets npm.
        assertEquals(
            listOf("yarn", "npm", "bun", "npm"),
            listOf("packages/ui/src", "tools/odd", "tools/x", "").map { ManagerDetector.detect(it, ctx) },
        )
        assertEquals(listOf("", "tools"), listOf("packages/ui", "tools/odd").map { ManagerDetector.findWorkspaceRoot(it, ctx) })
    }

    @Test
    fun `shell words - quotes, escapes, substitutions, globs, operators and comments`() {
        val words = ShellSplitter.split("""jest 'a b' '${'$'}x' "x${'$'}HOME" *.ts 2>&1 | tee out\ log ~/y "a\"b" ${'$'}(pwd) # note""")
        // ∅ marks a word with no literal, and a trailing $ marks a word that substitutes. The 13
        // words before the comment yield 12 entries, because the # note comment is dropped. Single
        // quotes keep \$x literal. A backslash joins out and log. Globs, the redirection, the
        // pipe, ~/y and \$(pwd) carry no literal.
        assertEquals(
            listOf("jest", "a b", "\$x", "∅$", "∅", "∅", "∅", "tee", "out log", "∅", "a\"b", "∅$"),
            words.map { (it.literal ?: "∅") + if (it.substitutes) "$" else "" },
        )
        // 2>&1 is word 5 and keeps its raw text, with a null literal and no substitution.
        assertEquals(ShellWord("2>&1", null, false), words[5])
    }

    @Test
    fun `browser tests - config objects are read, and Cypress specs run as e2e or component`() {
        // The config contains comments, a type argument, template strings, a regex, a spread and a
        // trailing comma, so the reader has to get past each of them.
        val config = ScriptConfig.parse(
            "playwright.config.ts",
            """import { defineConfig } from '@playwright/test' // x
              |export default defineConfig<Options>({ testDir: './e2e', /* y */ use: { baseURL: `http://x`, trace: 'on' },
              |  testMatch: /.*\.e2e\.ts/, outputDir: `out/${'$'}{x}`, projects: [{ name: 'a' }], ...base, "retries": 2, })""".trimMargin(),
        )!!
        // Only plain quoted strings are kept. baseURL sits inside the nested use object, and
        // outputDir is a template with an interpolation.
        assertEquals(mapOf("testDir" to "./e2e"), config.strings)
        // Every top-level key is listed, including the quoted "retries", but nothing comes from
        // ...base or from nested objects.
        assertEquals(setOf("testDir", "use", "testMatch", "outputDir", "projects", "retries"), config.keys)
        write(
            "package.json" to """{"devDependencies":{"cypress":"13.0.0"}}""",
            "cypress.config.js" to "module.exports = { e2e: { baseUrl: 'http://localhost' }, component: {} }",
        )
        val node = NodeProjectRunner()
        val cypress = listOf("npm", "exec", "--", "cypress", "run")
        // A spec under cypress/e2e runs as e2e, and another .cy file gets --component. A plain
        // source file gives no command, and neither does a name containing a comma.
        assertEquals(
            listOf(cypress + listOf("--spec", "cypress/e2e/a.cy.ts"), cypress + listOf("--component", "--spec", "src/B.cy.tsx")),
            listOf("cypress/e2e/a.cy.ts", "src/B.cy.tsx", "src/util.ts", "src/a,b.cy.ts")
                .flatMap { node.buildCommands("package.json", ctx, it) }.map { it.args },
        )
        // With no changed file, listTestCommands gives the bare run and the --component run.
        assertEquals(listOf(cypress, cypress + "--component"), node.listTestCommands("package.json", ctx).map { it.args })
    }

    @Test
    fun `pubspec and FVM - Flutter sections, executables, workspaces, pins and bad YAML`() {
        // An empty flutter: key parses as an empty map, not null. A dev dependency written in flow
        // style still counts for uses.
        val app = Pubspec.parse("name: a\nflutter:\ndev_dependencies: {flutter_test: {sdk: flutter}}\n")!!
        assertEquals(listOf<Any?>(emptyMap<String, Any?>(), true, false), listOf(app.flutter, app.uses("flutter_test"), app.inWorkspace))
        // An executable with no value maps to its own name, and resolution: workspace marks the
        // package as a workspace member.
        val tool = Pubspec.parse("executables:\n  tool:\n  gen: generate\nresolution: workspace\n")!!
        assertEquals(listOf<Any?>(null, mapOf("tool" to "tool", "gen" to "generate"), true), listOf(tool.flutter, tool.executables, tool.inWorkspace))
        // Broken YAML and a top-level list both parse to null.
        assertEquals(listOf(null, null), listOf(Pubspec.parse("name: [a"), Pubspec.parse("- a\n- b\n")))
        // A workspace member's packages are fetched at the workspace root.
        assertEquals(
            listOf("ws: pub get → dart pub get @. (offered)", "a: pub get → dart pub get @pkgs/a (offered)"),
            runs(
                "pubspec.yaml" to "name: ws\nworkspace: [pkgs/a]\n",
                "pkgs/a/pubspec.yaml" to "name: a\nresolution: workspace\n",
                ".dart_tool/package_config.json" to "{}",
            ),
        )
        // No FVM config exists anywhere up the tree, so a/b has no pins.
        assertNull(FlutterPins.find("a/b", ctx))
        write(".fvm/fvm_config.json" to "{}")
        // The root's .fvm/fvm_config.json is found from the nested a/b.
        assertEquals(FlutterPins(true), FlutterPins.find("a/b", ctx))
    }

    @Test
    fun `MSBuild and launch settings - web, test and runnable projects, profiles and hosts`() {
        // The default sdk attribute is the plain SDK. Passing "" lets a case declare its SDK as a
        // child element instead.
        fun project(body: String, sdk: String = " Sdk=\"Microsoft.NET.Sdk\"") = MsBuildProject.parse("<Project$sdk>$body</Project>")
        val exe = "<PropertyGroup><OutputType>Exe</OutputType></PropertyGroup>"
        // An Exe output type on its own makes the project runnable.
        assertEquals(MsBuildProject(web = false, test = false, runnable = true), project(exe))
        // A Razor SDK given as a child <Sdk> element counts as web and runnable, without any
        // OutputType.
        assertEquals(MsBuildProject(web = true, test = false, runnable = true), project("<Sdk Name=\"Microsoft.NET.Sdk.Razor\" />", ""))
        // IsTestProject makes the project not runnable, even with Exe output.
        assertEquals(MsBuildProject(web = false, test = true, runnable = false), project("$exe<PropertyGroup><IsTestProject>true</IsTestProject></PropertyGroup>"))
        assertEquals(MsBuildProject(web = false, test = false, runnable = false), project(""))
        val settings = """{ // profiles
            "profiles": { "IIS Express": { "commandName": "IISExpress", "applicationUrl": "http://localhost:1" },
              "api": { "applicationUrl": "http://*:5000;https://0.0.0.0:5001;http://[::]:8080" },
              "plain": { "commandName": "Project" }, } }"""
        assertEquals(
            listOf(LaunchProfile("api", "http://localhost:5000;https://localhost:5001;http://localhost:8080"), LaunchProfile("plain", null)),
            LaunchSettingsParser.parse(settings),
        )
        // Truncated JSON gives an empty list.
        assertEquals(emptyList(), LaunchSettingsParser.parse("{\"profiles\": "))
    }
}
