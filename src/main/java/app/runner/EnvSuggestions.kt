package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup

/** Recipes that patch a small gap keeping a whole suggestion from running. */
internal object EnvSuggestions {

    /**
     * Returns null when the script is missing or already executable, so the suggestion disappears
     * once `chmod` has run. `file` is passed unresolved because the command runs inside `dir`.
     */
    fun suggestChmod(
        label: String,
        dir: String,
        file: String,
        ctx: ProjectContext,
    ): RunSuggestion? {
        val script = ProjectContext.join(dir, file)
        if (!ctx.exists(script) || ctx.isExecutable(script)) return null
        return RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$label: make $file runnable",
                launch = RunLaunch(executable = "chmod", args = listOf("+x", file)),
                cwd = ProjectContext.workingDir(dir),
            ),
            reason = "$file is not executable: its runners stop with " +
                "\"permission denied\" until it is",
            setup = Setup.NEEDED,
        )
    }

    // Example files a `.env` can be copied from; the first one found is used.
    // The suggestion stops showing once the `.env` exists.
    private val envTemplates = listOf(
        ".env.example", ".env.sample", ".env.template", ".env.dist", "example.env",
    )

    fun suggestCreateEnv(label: String, dir: String, ctx: ProjectContext): RunSuggestion? {
        if (ctx.exists(ProjectContext.join(dir, ".env"))) return null
        // Template order decides the source: with both `.env.example` and `.env.sample` present,
        // `.env.example` is copied. No template means no suggestion.
        val template = envTemplates.firstOrNull { ctx.exists(ProjectContext.join(dir, it)) } ?: return null
        return RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$label: create .env",
                // `-n` never overwrites an existing `.env`.
                launch = RunLaunch(executable = "cp", args = listOf("-n", template, ".env")),
                cwd = ProjectContext.workingDir(dir),
            ),
            reason = "No .env yet: copies $template for you to fill in",
            setup = Setup.NEEDED,
        )
    }
}
