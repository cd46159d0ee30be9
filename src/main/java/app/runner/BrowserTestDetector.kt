/*
 * Finds Playwright and Cypress runs for one package, using its manifest JSON and tool config
 * files, and builds commands for a single file or for the whole suite. The constructor loads each
 * tool's config once. It does so only if the manifest declares the tool and one of the tool's
 * config files exists. detectRuns checks a path relative to packageDir against both configs, and
 * buildCommandLines uses the configs alone. Every command starts with baseArgs.
 */
package app.runner

import com.altatix.projectmodel.node.ScriptConfig
import com.altatix.runner.toolchain.BrowserTestRun
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import tools.jackson.databind.JsonNode

internal class BrowserTestDetector(
    private val packageDir: String,
    node: JsonNode,
    private val project: ProjectContext,
    private val baseArgs: List<String>,
) {
    private val playwrightConfig = loadScriptConfig(
        node,
        "@playwright/test",
        playwrightConfigFiles,
    )
    private val cypressConfig = loadScriptConfig(node, "cypress", cypressConfigFiles)

    /**
     * Yields zero, one or two runs, with Playwright listed before Cypress.
     */
    fun detectRuns(relativePath: String): List<BrowserTestRun> {
        return listOfNotNull(
            playwrightRun(relativePath),
            cypressRun(relativePath),
        )
    }

    /**
     * Cypress runs are always alone, while Playwright runs are alone only when a usable testDir is
     * set.
     */
    fun hasAloneRun(relativePath: String): Boolean = detectRuns(relativePath).any { it.alone }

    // Whole-suite commands: Playwright, Cypress e2e (unless only component testing is configured) and Cypress component.
    fun buildCommandLines(): List<List<String>> {
        return listOfNotNull(
            playwrightConfig?.let { baseArgs + listOf("playwright", "test") },
            cypressConfig
                ?.takeIf {
                    // Keys {component} give only the component command, {} gives only the plain
                    // run, and {e2e, component} gives both.
                    it.keys.contains("e2e") || !it.keys.contains("component")
                }
                ?.let { baseArgs + listOf("cypress", "run") },
            cypressConfig
                ?.takeIf { it.keys.contains("component") }
                ?.let { baseArgs + listOf("cypress", "run", "--component") },
        )
    }

    private fun playwrightRun(relativePath: String): BrowserTestRun? {
        val config = playwrightConfig ?: return null
        // Without a testMatch key, the file name must also look like a spec, e.g. login.spec.ts,
        // while plain login.ts is skipped.
        if (!scriptFileRegex.containsMatchIn(relativePath)) return null
        if (!config.keys.contains("testMatch") &&
            !specFileRegex.containsMatchIn(relativePath.substringAfterLast('/'))
        ) {
            return null
        }

        // For example, "./e2e/" becomes "e2e", so "e2e/a.spec.ts" passes and "src/a.spec.ts" is
        // dropped, while a rejected testDir becomes null and restricts nothing.
        val testDir = config.strings["testDir"]?.let(::normalizeTestDir)
        if (!testDir.isNullOrEmpty() && !relativePath.startsWith("$testDir/")) return null

        // toRealPath resolves symlinks but fails if the root is missing, so the plain absolute
        // path is the fallback.
        val workspaceRoot = try {
            project.root.toRealPath()
        } catch (e: IOException) {
            project.root.toAbsolutePath()
        }
        val absolutePath = workspaceRoot
            .resolve(ProjectContext.join(packageDir, relativePath))
            .normalize()

        return BrowserTestRun(
            args = baseArgs + listOf(
                "playwright",
                "test",
                escapeRegex(absolutePath.invariantSeparatorsPathString),
            ),
            alone = !testDir.isNullOrEmpty(),
        )
    }

    private fun cypressRun(relativePath: String): BrowserTestRun? {
        val config = cypressConfig ?: return null
        // A comma in the path would be read as a separator in the --spec value.
        if (!scriptFileRegex.containsMatchIn(relativePath) ||
            relativePath.any { it == ',' }
        ) return null

        // Files without the .cy suffix only count inside Cypress's default spec folders.
        if (!cypressFileRegex.containsMatchIn(relativePath)) {
            if (cypressSpecDirs.none { relativePath.startsWith(it) }) return null
        }

        // With keys {e2e, component}, "cypress/e2e/a.cy.ts" runs as e2e and "src/Button.cy.tsx" as
        // component, while with {component} alone every file runs as component.
        val component = config.keys.contains("component") &&
            (!config.keys.contains("e2e") || !relativePath.startsWith("cypress/"))
        val args = baseArgs + listOf("cypress", "run") +
            if (component) listOf("--component") else emptyList()

        return BrowserTestRun(
            args = args + listOf("--spec", relativePath),
            alone = true,
        )
    }

    // Accepts only relative paths that stay inside the project; returns them with '/' separators.
    private fun normalizeTestDir(testDir: String): String? {
        // Colons rule out drive-letter forms, and a leading ".." after normalizing means the path
        // leaves the project.
        if (testDir.startsWith("/") || testDir.any { it == ':' }) return null

        // Path.of can throw on invalid input, and runCatching turns that into null.
        val normalized = runCatching {
            Path.of(testDir).normalize().invariantSeparatorsPathString
        }.getOrNull() ?: return null
        if (normalized.startsWith("..")) return null

        return normalized.trimEnd('/')
    }

    private fun loadScriptConfig(
        node: JsonNode,
        dependency: String,
        configFiles: List<String>,
    ): ScriptConfig? {
        // The tool must appear as a key under dependencies or devDependencies.
        if (manifestSections.none { node.get(it)?.has(dependency) == true }) return null

        // The first existing file wins, in the order ts, js, mts, mjs, cts, cjs.
        val configFile = configFiles.firstOrNull {
            project.exists(ProjectContext.join(packageDir, it))
        } ?: return null

        val content = project.readText(ProjectContext.join(packageDir, configFile))
        // If readText yields null, the tool still counts as configured, but with no keys or
        // strings.
        return content?.let { ScriptConfig.parse(configFile, it) } ?: EMPTY_CONFIG
    }

    companion object {
        private val manifestSections = listOf(
            "dependencies",
            "devDependencies",
        )
        private val EMPTY_CONFIG = ScriptConfig(emptyMap(), emptyMap(), emptySet())
        private val playwrightConfigFiles =
            listOf("ts", "js", "mts", "mjs", "cts", "cjs")
                .map { "playwright.config.$it" }
        private val cypressConfigFiles =
            listOf("ts", "js", "mts", "mjs", "cts", "cjs")
                .map { "cypress.config.$it" }
        /**
         * This is the set of all twelve config names of both tools.
         */
        val configFileNames = (playwrightConfigFiles + cypressConfigFiles).toSet()
        private val scriptFileRegex = Regex("""\.[cm]?[jt]sx?$""")
        private val specFileRegex = Regex("""\.(spec|test)\.[cm]?[jt]sx?$""")
        private val cypressFileRegex = Regex("""\.cy\.[cm]?[jt]sx?$""")
        private val cypressSpecDirs = listOf(
            "cypress/e2e/",
            "cypress/component/",
            "cypress/integration/",
        )

        // Builds an anchored pattern that matches the value literally.
        fun escapeRegex(value: String): String = buildString {
            append('^')
            value.forEach { char ->
                if (char in "\\^\$.*+?()[]{}|") append('\\')
                append(char)
            }
            append('$')
        }
    }
}
