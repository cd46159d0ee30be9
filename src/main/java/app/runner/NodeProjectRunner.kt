package app.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ShellWord
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand
import tools.jackson.databind.JsonNode

/**
 * Offers run rows for a package.json and builds test commands for files in that package.
 */
class NodeProjectRunner : RunProvider {
    override val id = "node"
    override val label = "Node"
    override val configFiles = setOf("package.json")
    override val testedExtensions = setOf("ts", "tsx", "js", "jsx", "mjs", "cjs", "mts", "cts", "vue", "svelte")

    override fun suggestRuns(path: String, context: ProjectContext): List<RunSuggestion> {
        val text = context.readText(path) ?: return emptyList()
        // Unreadable or malformed package.json yields no suggestions.
        val pkg = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        val dir = ProjectContext.parentDir(path)
        val pm = ManagerDetector.detect(dir, context)
        val framework = frameworks.firstOrNull { fw ->
            listOf("dependencies", "devDependencies").any { pkg[it]?.has(fw.packageName) == true }
        }
        // A package.json at the root has an empty dir, so the name comes from "name" when it is a
        // non-blank string, else from the context default.
        val projectName = dir.substringAfterLast('/').ifEmpty {
            pkg["name"]?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() } ?: context.projectName()
        }

        // Row names are capped at 120 characters.
        fun suggest(name: String, cmd: List<String>, description: String) =
            RunSuggestion(
                RunConfigurationRequest(
                    // Prefixed with the project name so rows from different
                    // packages with the same script name stay distinct.
                    name = "$projectName: $name".take(120),
                    launch = RunLaunch(executable = pm, args = cmd),
                    cwd = ProjectContext.workingDir(dir),
                    // Keep tool output colored.
                    env = mapOf("FORCE_COLOR" to "1"),
                ),
                reason = description,
            )

        val scripts = scriptNames(pkg).map { script ->
            val desc = if (framework != null && script in devServerScripts) {
                "${framework.displayName}, package.json script \"$script\""
            } else {
                "package.json script \"$script\""
            }
            suggest(script, listOf("run", script), desc)
        }

        val hasDependency = { name: String ->
            listOf("dependencies", "devDependencies").any { pkg[it]?.has(name) == true }
        }
        // Needs both the CLI dependency and a "tauri" script, which is run as `<pm> run tauri
        // dev`. The row is listed first.
        val tauri = if (hasDependency("@tauri-apps/cli") && pkg["scripts"]?.get("tauri") != null)
            listOf(suggest("tauri dev", listOf("run", "tauri", "dev"), "Tauri app")) else emptyList()

        // This applies only when no script survived filtering. Vite also needs index.html in the
        // package dir.
        val frameworkDev = if (framework != null && scripts.isEmpty() && framework.binaries != null &&
            (framework.configFile == null || context.exists(ProjectContext.join(dir, framework.configFile)))
        ) {
            // getValue throws unless pm is one of npm, pnpm, yarn or bun. With pnpm and Next.js
            // this is `pnpm exec next dev`, in a row named "next".
            listOf(suggest(framework.binaries.first(), runnerPrefixes.getValue(pm) + framework.binaries,
                "${framework.displayName} dev server, no script for it"))
        } else emptyList()

        val all = tauri + scripts + frameworkDev
        // Without node_modules the install row leads; when installed it comes
        // last; when installation can't be checked there is no install row.
        val envRow = listOfNotNull(EnvSuggestions.suggestCreateEnv(projectName, dir, context))
        val installed = isInstalled(pkg, dir, context)
        val install = installed?.let { done ->
            suggest(
                "install",
                listOf("install"),
                if (done) "Installs the packages package.json names" else "Not installed yet (no node_modules): run this before its scripts",
            ).copy(setup = if (done) Setup.OFFERED else Setup.NEEDED)
        }
        // install is non-null exactly when installed is, so both `!!` hold.
        return when (installed) {
            true -> envRow + all + install!!
            false -> listOf(install!!) + envRow + all
            null -> envRow + all
        }
    }

    /** True when a `node_modules` directory exists at this package or a
     *  directory above it, false when none does. Null when package.json has
     *  no non-empty dependency section, or when the package's workspace root
     *  is not the package itself. */
    private fun isInstalled(pkg: JsonNode, dir: String, context: ProjectContext): Boolean? {
        // optionalDependencies counts here, though the framework and runner checks look only at
        // dependencies and devDependencies.
        if (dependencySections.none { pkg[it]?.let { n -> n.isObject && n.size() > 0 } == true }) return null
        // A package whose workspace root lies elsewhere gets no install row.
        if (ManagerDetector.findWorkspaceRoot(dir, context) != dir) return null
        return context.dirAndAncestors(dir).any { context.isDirectory(ProjectContext.join(it, "node_modules")) }
    }

    override fun buildCommands(path: String, context: ProjectContext, target: String): List<TestCommand> {
        val text = context.readText(path) ?: return emptyList()
        val pkg = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        val dir = ProjectContext.parentDir(path)
        val pm = ManagerDetector.detect(dir, context)
        // Paths are made relative to the package dir. With dir "web", "web/src/a.test.ts" becomes
        // "src/a.test.ts", and a path outside dir is passed unchanged.
        val relTarget = if (dir.isEmpty()) target else target.removePrefix("$dir/")
        // For npm this is ["npm", "exec", "--"].
        val baseArgs = listOf(pm) + runnerPrefixes.getValue(pm)

        // A browser test run marked alone is the file's only runner: only
        // those runs become commands.
        val browserRuns = BrowserTestDetector(dir, pkg, context, baseArgs).detectRuns(relTarget)
        if (browserRuns.any { it.alone }) {
            return browserRuns.filter { it.alone }
                .map { TestCommand(id, ProjectContext.workingDir(dir), it.args) }
        }

        val scripts = pkg["scripts"]
        val testScript = scripts?.get("test")?.takeIf { it.isString }?.asString()?.trim()
        // pre/post hooks run only via `<pm> run test`, so they rule out the
        // direct forms below.
        val hasPrePost = listOf("pretest", "posttest").any { scripts?.has(it) == true }
        // Null when there is no test script, which sends the when below to its jest/vitest branch.
        val scriptWords = testScript?.let { ShellSplitter.split(it) }
        // Only a script made of literal words is reused; anything else yields
        // no arguments here.
        val scriptArgs = scriptWords
            ?.map { it.literal }
            ?.takeIf { words -> words.all { it != null } }
            ?.filterNotNull()
            .orEmpty()
        // Watch-mode flags never make it into a reused script.
        val invocation = stripWatchFlags(scriptArgs)
        val commands = when {
            // A `node --test` script: keep its long flags and target the file.
            !hasPrePost && scriptWords != null && isNodeTestRunner(scriptWords) -> {
                // The flags kept include "--test" itself, while positional words such as globs are
                // dropped. For example, "node --test --experimental-strip-types tests/" becomes
                // `node --test --experimental-strip-types src/a.test.ts`.
                val flags = scriptWords
                    .drop(1)
                    .mapNotNull { it.literal }
                    .filter { it.startsWith("--") }
                listOf(listOf("node") + flags + relTarget)
            }
            // No scripts.test: run jest and/or vitest directly when package.json
            // depends on them.
            testScript.isNullOrBlank() -> listOf("jest", "vitest")
                .filter { runner ->
                    listOf("devDependencies", "dependencies").any { pkg[it]?.has(runner) == true }
                }
                .map { runner ->
                    baseArgs +
                        (if (runner == "jest") listOf(runner, "--runTestsByPath") else listOf(runner, "run")) +
                        relTarget
                }
            !hasPrePost && invocation.isNotEmpty() -> when {
                // For example, "jest --watch --coverage" becomes `npm exec -- jest --coverage
                // --runTestsByPath src/a.test.ts`.
                invocation.first() == "jest" -> listOf(
                    baseArgs + invocation + listOf("--runTestsByPath", relTarget),
                )
                // Only a bare vitest, `vitest run` or `vitest --flag` is retargeted, after
                // stripWatchFlags turned watch/dev into run. For example, "vitest --watch" becomes
                // `<pm> exec vitest run src/a.test.ts`, and other subcommands run the whole
                // script. The script's own filters are dropped; a word after a flag is its value.
                invocation.first() == "vitest" && (invocation.getOrNull(1)
                    .let { it == null || it == "run" || it.startsWith("--") }) -> listOf(
                    baseArgs + listOf("vitest", "run") +
                        invocation.drop(if (invocation.getOrNull(1) == "run") 2 else 1)
                            .let { words ->
                                words.filterIndexed { i, w ->
                                    w.startsWith("-") || words.getOrNull(i - 1)?.let { it.startsWith("-") && '=' !in it } == true
                                }
                            } +
                        relTarget,
                )
                invocation == listOf("node", "--test") -> listOf(
                    listOf("node", "--test", relTarget),
                )
                // Unknown runner shape: run the whole test script.
                else -> listOf(
                    listOf(pm, "run", "test"),
                )
            }
            else -> listOf(
                listOf(pm, "run", "test"),
            )
        }
        // The non-alone browser runs follow the runner commands.
        return (commands + browserRuns.map { it.args })
            .map { TestCommand(id, ProjectContext.workingDir(dir), it) }
    }

    /** Test commands for the whole package, as the browser test detector
     *  builds them. */
    fun listTestCommands(path: String, context: ProjectContext): List<TestCommand> {
        val text = context.readText(path) ?: return emptyList()
        val pkg = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        val dir = ProjectContext.parentDir(path)
        val pm = ManagerDetector.detect(dir, context)
        val baseArgs = listOf(pm) + runnerPrefixes.getValue(pm)
        return BrowserTestDetector(dir, pkg, context, baseArgs)
            .buildCommandLines()
            .map { TestCommand(id, ProjectContext.workingDir(dir), it) }
    }

    /** Targeted run: one command covering all [args], or null when package.json
     *  has neither vitest nor jest nor a string `scripts.test`, or when no path
     *  is left after dropping those the browser detector runs alone. */
    override fun buildCommand(path: String, context: ProjectContext, args: List<String>): TestCommand? {
        if (args.isEmpty()) return null
        val text = context.readText(path) ?: return null
        val pkg = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        val dir = ProjectContext.parentDir(path)
        val pm = ManagerDetector.detect(dir, context)
        val hasDependency = { name: String ->
            listOf("dependencies", "devDependencies").any { pkg[it]?.has(name) == true }
        }
        val detector = BrowserTestDetector(dir, pkg, context, listOf(pm) + runnerPrefixes.getValue(pm))
        val relArgs = args
            .map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
            .filterNot { detector.hasAloneRun(it) }
        if (relArgs.isEmpty()) return null
        // With yarn and vitest this is `yarn run vitest run a.test.ts`.
        val testArgs: List<String> = when {
            // vitest is checked before jest.
            hasDependency("vitest") ->
                runnerPrefixes.getValue(pm) + listOf("vitest", "run") + relArgs
            hasDependency("jest") ->
                runnerPrefixes.getValue(pm) + "jest" + relArgs
            else -> {
                // This branch returns null unless scripts.test is a string, and `<pm> run test`
                // ignores the requested paths.
                pkg["scripts"]?.get("test")?.takeIf { it.isString } ?: return null
                listOf("run", "test")
            }
        }
        return TestCommand(id, ProjectContext.workingDir(dir), listOf(pm) + testArgs)
    }

    fun detectManager(path: String, context: ProjectContext): String =
        ManagerDetector.detect(ProjectContext.parentDir(path), context)

    /** Drops watch-mode spellings from a script's own args: jest's
     *  `--watch`/`--watchAll` (and `=` forms), vitest's `watch`/`dev` command
     *  (turned into `run`) and its `--watch`/`-w` flags. Other runners' args
     *  are returned unchanged. */
    private fun stripWatchFlags(words: List<String>): List<String> = when (words.firstOrNull()) {
        "jest" -> words.filter {
            // Only exact flags and their `=` forms are removed, so longer flags that merely start
            // with "--watch" are kept.
            it != "--watch" && it != "--watchAll" &&
                !it.startsWith("--watch=") && !it.startsWith("--watchAll=")
        }
        "vitest" -> words
            .mapIndexed { i, w -> if (i == 1 && (w == "watch" || w == "dev")) "run" else w }
            .filter { it != "--watch" && it != "-w" && !it.startsWith("--watch=") }
        else -> words
    }

    /** Whether [words] is a `node ... --test ...` command whose dash words are
     *  literal long flags and whose other words carry no substitution. */
    private fun isNodeTestRunner(words: List<ShellWord>): Boolean {
        if (words.firstOrNull()?.literal != "node") return false
        // The standalone "--test" flag must be present.
        if (words.none { it.literal == "--test" }) return false
        // Short dash flags such as "-r" reject the script, since only "--" flags can be copied.
        return words.drop(1).all { w ->
            if (w.text.startsWith("-")) w.literal?.startsWith("--") == true else !w.substitutes
        }
    }

    /** The package.json run names worth offering as runnables, most relevant first. */
    private fun scriptNames(pkg: JsonNode): List<String> {
        val scripts = pkg["scripts"] ?: return emptyList()
        if (!scripts.isObject) return emptyList()
        // A LinkedHashMap keeps the scripts in file order, and non-string values are dropped
        // below.
        val values = runCatching { Json.mapper.treeToValue(scripts, LinkedHashMap::class.java) }
            .getOrNull() ?: return emptyList()
        val names = values.entries.filter { it.key is String && it.value is String }.map { it.key as String }
        // Lifecycle scripts and pre/post hooks of other scripts are left out.
        val isLifecycleScript = { s: String ->
            s in lifecycleScripts || listOf("pre", "post").any { prefix ->
                s.startsWith(prefix) && s.removePrefix(prefix) in names
            }
        }
        // Dev script names come first in devScriptNames order, then the rest in file order, with
        // 40 rows at most.
        val devScripts = devScriptNames.filter { it in names }
        val others = names.filter { it !in devScriptNames && !isLifecycleScript(it) }
        return (devScripts + others).take(40)
    }

    private class Framework(
        val packageName: String,
        val displayName: String,
        val binaries: List<String>? = null,
        val configFile: String? = null,
    )

    private companion object {
        private val dependencySections = listOf("dependencies", "devDependencies", "optionalDependencies")

        // Most common script names that start a dev server, listed first.
        private val devScriptNames = listOf("dev", "start", "serve", "preview", "develop", "storybook")
        /**
         * storybook is left out, so its row never gets a framework label.
         */
        private val devServerScripts = setOf("dev", "start", "serve", "preview", "develop")
        private val lifecycleScripts = setOf(
            "prepare",
            "prepublishOnly",
            "prepack",
            "postpack",
            "preinstall",
            "install",
            "postinstall",
            "preuninstall",
            "postuninstall",
        )

        // Prefixes each JS package manager to make it invoke a binary from
        // node_modules (npm needs `--`, pnpm/yarn take it directly, bun is `bun x`).
        private val runnerPrefixes = mapOf(
            "npm" to listOf("exec", "--"),
            "pnpm" to listOf("exec"),
            "yarn" to listOf("run"),
            "bun" to listOf("x"),
        )

        // Common frameworks; those with binaries can be run with no package.json
        // "scripts". The first match wins, so order matters for overlapping
        // dependencies, e.g. Vue CLI projects often have webpack-dev-server but
        // should show @vue/cli-service.
        private val frameworks = listOf(
            Framework("next", "Next.js", listOf("next", "dev")),
            Framework("nuxt", "Nuxt", listOf("nuxt", "dev")),
            Framework("astro", "Astro", listOf("astro", "dev")),
            Framework("@sveltejs/kit", "SvelteKit", listOf("vite", "dev")),
            Framework("@remix-run/dev", "Remix"),
            Framework("@angular/cli", "Angular", listOf("ng", "serve")),
            Framework("react-scripts", "Create React App", listOf("react-scripts", "start")),
            Framework("gatsby", "Gatsby", listOf("gatsby", "develop")),
            Framework("@docusaurus/core", "Docusaurus", listOf("docusaurus", "start")),
            Framework("@vue/cli-service", "Vue CLI", listOf("vue-cli-service", "serve")),
            Framework("expo", "Expo"),
            Framework("parcel", "Parcel"),
            Framework("vite", "Vite", listOf("vite"), "index.html"),
            Framework("webpack-dev-server", "webpack", listOf("webpack", "serve")),
            Framework("express", "Express"),
            Framework("fastify", "Fastify"),
            Framework("@nestjs/core", "NestJS"),
            Framework("react-native", "React Native"),
            Framework("electron", "Electron"),
            Framework("hono", "Hono"),
            Framework("koa", "Koa"),
        )
    }
}
