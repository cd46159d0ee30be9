package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

/**
 * Knows how to suggest runs and build test commands for a Ruby project: `bundle install`, a Rails or
 * Rack server, and RSpec, Rails or minitest tests.
 */
class RubyProjectSupport : RunProvider {
    override val id = "ruby"

    override val label = "Ruby"

    override val configFiles = setOf("Gemfile")

    override val testedExtensions = setOf("rb")

    override val watchedFiles = setOf("Gemfile", ".rspec")

    /** The commands that start a Ruby project at [path] (see class doc). */
    override fun suggestRuns(path: String, project: ProjectContext): List<RunSuggestion> {
        project.readText(path) ?: return emptyList() // the file is gone
        val base = ProjectContext.parentDir(path)
        val projectName = base.substringAfterLast('/').ifEmpty { project.projectName() }
        fun suggest(name: String, command: List<String>, description: String) =
            RunSuggestion(
                RunConfigurationRequest(
                    "$projectName: $name",
                    RunLaunch(executable = command.first(), args = command.drop(1)),
                    ProjectContext.workingDir(base),
                ),
                description,
            )

        // `bundle install`: needed first when there is no Gemfile.lock yet, else only offered.
        val lockExists = project.exists(ProjectContext.join(base, "Gemfile.lock"))
        // The Setup flag goes with the position chosen at the return: NEEDED comes first, OFFERED
        // comes last.
        val install = suggest(
            "install",
            listOf("bundle", "install"),
            if (lockExists) "Installs the gems Gemfile.lock pins" else "Not installed yet (no Gemfile.lock): run this before the rest",
        ).copy(setup = if (lockExists) Setup.OFFERED else Setup.NEEDED)

        // A Rails app runs through `bin/dev` when present and its server; a bare Rack app through
        // `bundle exec rackup`.
        val appRuns = buildList {
            if (isRailsProject(base, project)) {
                // bin/dev is only considered for a Rails app. A Rack app never gets a "dev" run.
                if (project.exists(ProjectContext.join(base, "bin/dev"))) {
                    add(suggest("dev", listOf("bin/dev"), "Rails: its Procfile.dev's processes together"))
                }
                add(suggest("server", railsCommand(base, project, "server"), "Rails development server"))
            } else if (project.exists(ProjectContext.join(base, "config.ru"))) {
                add(suggest("rackup", listOf("bundle", "exec", "rackup"), "Rack app (config.ru)"))
            }
        }
        // The install goes last when Gemfile.lock exists, first when it doesn't.
        val environments = listOfNotNull(EnvSuggestions.suggestCreateEnv(projectName, base, project))
        // The environment suggestion always comes just before the app runs. Only the install moves
        // between the front and the end.
        return if (lockExists) environments + appRuns + install else listOf(install) + environments + appRuns
    }

    override fun buildCommand(path: String, project: ProjectContext, files: List<String>): TestCommand? {
        if (files.isEmpty()) return null
        val base = ProjectContext.parentDir(path)
        // Without a readable Gemfile there is no test command at all, not even plain minitest.
        val gemfile = project.readText(ProjectContext.join(base, "Gemfile"))?.let { Gemfile.parse(it) } ?: return null
        // The selection relative to the Gemfile's directory, where the command runs.
        val rel = files.map { if (base.isEmpty()) it else it.removePrefix("$base/") }
        // RSpec when every file is a `_spec.rb` and the Gemfile has an RSpec gem, else Rails' or plain minitest.
        val allSpecs = rel.all { it.endsWith("_spec.rb") }
        // A mixed selection, such as one _spec.rb plus one _test.rb, falls through to Rails or
        // minitest. files is non-empty here, so all() is not vacuously true.
        val useRspec = allSpecs && rspecGems.any { gemfile.has(it) }
        val command = when {
            useRspec -> listOf("bundle", "exec", "rspec")
            isRailsProject(base, project) -> railsCommand(base, project, "test")
            else -> listOf(
                "bundle",
                "exec",
                "ruby",
                "-Itest",
                "-Ilib",
                "-e",
                "ARGV.each { |f| require File.expand_path(f) }",
            )
        }
        // Runs from the Gemfile's directory.
        return TestCommand(id, ProjectContext.workingDir(base), command + rel)
    }

    companion object {
        /** Gem names whose presence in the Gemfile means the project uses RSpec. */
        val rspecGems = listOf("rspec", "rspec-rails", "rspec-core")

        /**
         * A Rails project's defining file; its presence switches the run suggestions and the test command
         * to Rails' own entry points instead of a bare Rack/minitest fallback.
         */
        fun isRailsProject(base: String, project: ProjectContext): Boolean =
            project.exists(ProjectContext.join(base, "config/application.rb"))

        /**
         * `bin/rails <sub>` when the app has the `bin/rails` stub, else `bundle exec rails <sub>`.
         */
        fun railsCommand(base: String, project: ProjectContext, sub: String): List<String> = if (project.exists(
                ProjectContext.join(
                    base,
                    "bin/rails",
                ),
            )
        ) {
            // The bin/rails stub is run directly, without bundle exec.
            listOf("bin/rails", sub)
        } else {
            listOf("bundle", "exec", "rails", sub)
        }
    }
}
