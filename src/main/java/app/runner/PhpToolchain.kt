/*
 * Turns a `composer.json` into run suggestions and test commands. `suggestRuns` parses the
 * manifest, builds an install entry whose setup level depends on whether `vendor/` exists, and
 * picks a serve entry from `artisan` or `public/index.php`. It adds up to 14 Composer script
 * entries with hook events removed and orders the lot so scripts named like servers come before
 * the rest. `buildCommand` rereads `composer.json` from the tested path's directory, chooses the
 * runner binary through `testRunners`, and passes the test files relative to that directory.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.php.ComposerManifest
import com.altatix.projectmodel.php.ComposerScript
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

/**
 * PHP (Composer, PHPUnit/Pest, Laravel).
 *
 * Reads `composer.json`. Tests run through `vendor/bin/pest` or `vendor/bin/phpunit`, whichever
 * package `composer.json` requires. Server runs cover Laravel (`artisan serve`) and any project
 * with a `public/index.php` front controller. Composer's own scripts are offered as separate
 * entries.
 */
class PhpToolchain : RunProvider {
    override val id = "php"
    override val label = "PHP"

    override val configFiles: Set<String> = setOf("composer.json")

    override val testedExtensions: Set<String> = setOf("php")

    override val watchedFiles: Set<String> =
        setOf("composer.json", "phpunit.xml", "phpunit.xml.dist", "phpunit.dist.xml")

    override fun suggestRuns(
        path: String,
        project: ProjectContext,
    ): List<RunSuggestion> {
        // If the manifest cannot be read or parsed, the file yields no suggestions at all, not
        // even the install entry.
        val manifest = project.readText(path)?.let { ComposerManifest.parse(it) } ?: return emptyList()
        val dir = ProjectContext.parentDir(path)
        // The name is the manifest directory's last segment, e.g. `apps/shop/composer.json` gives
        // `shop`; at the project root the directory is empty, so the project's own name is used.
        val name = dir.substringAfterLast('/').ifEmpty { project.projectName() }
        // Every title becomes `"<name>: <title>"` cut to 120 characters; the partition below finds
        // the script name again by splitting on that `": "`.
        fun suggestion(title: String, args: List<String>, description: String) =
            RunSuggestion(runRequest("$name: $title".take(120), dir, args), description)

        // An existing `vendor` directory is taken to mean `composer install` has already run.
        val installOffered = project.isDirectory(ProjectContext.join(dir, "vendor"))
        val install = suggestion(
            "install",
            listOf("composer", "install"),
            if (installOffered)
                "Installs the packages composer.json names"
            else
                "Not installed yet (no vendor folder): run this before the rest",
        ).copy(setup = if (installOffered) Setup.OFFERED else Setup.NEEDED)
        // When both `artisan` and `public/index.php` exist, the Laravel server wins; with neither,
        // there is no serve entry.
        val artisanServe = when {
            project.exists(ProjectContext.join(dir, "artisan")) ->
                suggestion("serve", listOf("php", "artisan", "serve"), "Laravel development server")
            project.exists(ProjectContext.join(dir, "public/index.php")) ->
                suggestion(
                    "serve",
                    listOf("php", "-S", "localhost:8000", "-t", "public"),
                    "PHP's built-in server on public/",
                )
            else -> null
        }
        // Hook events are filtered out before the limit of 14, so they never use up slots.
        val scriptSuggestions =
            filterScripts(manifest.scripts)
                .take(14)
                .map { script ->
                    val description = script.description ?: "composer.json script \"${script.name}\""
                    suggestion(script.name, runScriptArgs(script.name), description)
                }
        // Only scripts named exactly `dev`, `start` or `serve` count as server scripts; this keeps
        // them ahead of the fixed serve entry.
        val (serveScripts, otherScripts) = scriptSuggestions.partition {
            it.definition.name.substringAfter(": ") in serverScriptNames
        }
        val envSuggestions = listOfNotNull(EnvSuggestions.suggestCreateEnv(name, dir, project))
        // Until the vendor folder exists the install entry leads; afterwards it trails the runs.
        return when (installOffered) {
            // E.g. installed: env entry, `dev` script, artisan serve, other scripts, then install
            // last.
            true -> envSuggestions + serveScripts + listOfNotNull(artisanServe) + otherScripts + install
            false -> listOf(install) + envSuggestions + serveScripts + listOfNotNull(artisanServe) + otherScripts
        }
    }

    override fun buildCommand(
        path: String,
        project: ProjectContext,
        testFiles: List<String>,
    ): TestCommand? {
        // No test files means no command, rather than running the whole suite.
        if (testFiles.isEmpty()) return null
        val dir = ProjectContext.parentDir(path)
        val manifest =
            project.readText(ProjectContext.join(dir, "composer.json"))?.let { ComposerManifest.parse(it) }
                ?: return null
        // With neither Pest nor PHPUnit required, there is no runner and so no command.
        val runner = testRunners.firstOrNull { (pkg, _) -> manifest.requires(pkg) }?.second ?: return null
        // E.g. dir `api` and file `api/tests/FooTest.php` give `vendor/bin/pest
        // tests/FooTest.php`, run inside `api`.
        val args = listOf("vendor/bin/$runner") +
            testFiles.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        return TestCommand(id, ProjectContext.workingDir(dir), args)
    }

    companion object {
        /** Composer's script events — not user commands. */
        val HOOKS: Set<String> = setOf(
            "pre-install-cmd", "post-install-cmd",
            "pre-update-cmd", "post-update-cmd",
            "pre-status-cmd", "post-status-cmd",
            "pre-archive-cmd", "post-archive-cmd",
            "pre-autoload-dump", "post-autoload-dump",
            "post-root-package-install", "post-create-project-cmd",
            "pre-operations-exec",
            "pre-package-install", "post-package-install",
            "pre-package-update", "post-package-update",
            "pre-package-uninstall", "post-package-uninstall",
            "init", "command",
            "pre-file-download", "post-file-download",
            "pre-command-run", "pre-pool-create",
        )

        fun filterScripts(scripts: List<ComposerScript>): List<ComposerScript> = scripts.filter { it.name !in HOOKS }

        /**
         * `--timeout=0` lifts Composer's process timeout, so long-running scripts such as servers
         * are not killed.
         */
        fun runScriptArgs(scriptName: String): List<String> = listOf("composer", "run-script", "--timeout=0", scriptName)

        private val serverScriptNames = setOf("dev", "start", "serve")

        // Checked in order: when both packages are required, Pest is used.
        private val testRunners =
            listOf(
                "pestphp/pest" to "pest",
                "phpunit/phpunit" to "phpunit",
            )

        /**
         * The first argument becomes the executable, so `args` must not be empty; every caller
         * here passes a literal command.
         */
        private fun runRequest(
            name: String,
            dir: String,
            args: List<String>,
        ): RunConfigurationRequest = RunConfigurationRequest(
            name = name,
            launch = RunLaunch(executable = args.first(), args = args.drop(1)),
            cwd = ProjectContext.workingDir(dir),
        )
    }
}
