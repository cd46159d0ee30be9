package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.lua.Rockspec
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

/**
 * Lua's answer to "which commands can I actually run here":
 *  1. A rockspec's programs, or else a LÖVE game (`main.lua` next to a `conf.lua`) or a
 *     plain `main.lua`, become an offered run.
 *  2. Builds a busted command for the given spec files when busted is the project's test
 *     runner.
 *  3. Teaches where `require` looks: every run gets a `LUA_PATH` with the roots of the
 *     rockspec's own modules.
 */
internal class LuaRunProvider : RunProvider {

    override val id = "lua"
    override val label = "Lua"

    override val configFiles: Set<String> = setOf("*.rockspec")
    override val testedExtensions: Set<String> = setOf("lua")
    override val watchedFiles: Set<String> = setOf("*.rockspec", ".busted")

    override fun suggestRuns(path: String, ctx: ProjectContext): List<RunSuggestion> {
        // An unreadable or unparseable rockspec yields no suggestions at all, not even the
        // install.
        val rockspec = Rockspec.parse(ctx.readText(path) ?: return emptyList()) ?: return emptyList()
        val dir = ProjectContext.parentDir(path)
        // The rockspec's name wins. Without one, the directory's last segment is used, and a
        // rockspec at the project root (empty dir) falls back to the project name.
        val name = rockspec.name ?: dir.substringAfterLast('/').ifEmpty { ctx.projectName() }
        // LUA_PATH is set only when luaPath finds a module root. Otherwise every run gets an empty
        // environment.
        val env = luaPath(rockspec)?.let { mapOf("LUA_PATH" to it) } ?: emptyMap()

        fun suggestion(label: String, command: List<String>, note: String) = RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$name: $label",
                launch = RunLaunch(executable = command.first(), args = command.drop(1)),
                cwd = ProjectContext.workingDir(dir),
                env = env,
                toolchain = id,
            ),
            reason = note,
        )

        // The install is last, because it is not a run
        val install = suggestion(
            "install", listOf("luarocks", "install", "--deps-only", path.substringAfterLast('/')),
            "Installs the rocks it needs",
        ).copy(setup = Setup.OFFERED)
        val mainLua = ProjectContext.join(dir, "main.lua")
        val offered = rockspec.programs.map { (bin, script) ->
            suggestion(bin, listOf("lua", script), "Its program $bin ($script)")
        }
        // Rockspec programs take precedence: main.lua and conf.lua are looked at only when it
        // declares none. The install is appended in every case, so each parsed rockspec offers at
        // least one suggestion.
        return offered.ifEmpty {
            when {
                // A LÖVE game is started with `love .` in its directory.
                ctx.exists(mainLua) && ctx.exists(ProjectContext.join(dir, "conf.lua")) ->
                    listOf(
                        suggestion("love", listOf("love", "."), "A LÖVE game (main.lua, conf.lua)"),
                    )
                // Otherwise a plain `main.lua` is run with `lua`.
                ctx.exists(mainLua) -> listOf(suggestion("main", listOf("lua", "main.lua"), "Its main.lua"))
                else -> emptyList()
            }
        } + install
    }

    /**
     * The busted command for the given spec files, built only when the project uses busted:
     * the path is a `.busted` file, a `.busted` file sits next to it, or its rockspec names
     * `busted` as its test type. Null otherwise.
     */
    override fun buildCommand(path: String, ctx: ProjectContext, args: List<String>): TestCommand? {
        // With no spec files there is no command, rather than one that runs every spec.
        if (args.isEmpty()) return null
        val dir = ProjectContext.parentDir(path)
        // The `== true` turns an unreadable file or a failed parse into "not busted".
        val uses = path.endsWith(".busted") ||
            ctx.exists(ProjectContext.join(dir, ".busted")) ||
            ctx.readText(path)?.let { Rockspec.parse(it)?.testType == "busted" } == true
        if (!uses) return null
        return TestCommand(
            toolchain = id,
            cwd = ProjectContext.workingDir(dir),
            // spec paths are made relative to the rockspec's directory
            args = listOf("busted") + args.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") },
        )
    }

    companion object {
        /**
         * The `LUA_PATH` the rockspec needs so that its own modules are found: every module
         * file maps to a package name, and that end part has to be removed from the path to
         * get the root directory.
         *
         *     modules = { [ "util" ] = "src/util.lua",
         *                 [ "game.menu" ] = "src/game/menu.lua" }
         *     -> "src/?.lua;src/?/init.lua;;"
         *
         * null if no module file ends with the path its module name maps to.
         */
        fun luaPath(rockspec: Rockspec): String? {
            // Example: "game.menu" becomes "game/menu.lua", and "src/game/menu.lua" minus that
            // leaves the root "src/". A file not ending in its module's path is skipped.
            // distinct() keeps modules that share a root from repeating it.
            val roots = rockspec.modules.mapNotNull { (module, file) ->
                val fromModule = module.replace('.', '/') + ".lua"
                file.removeSuffix(fromModule).takeIf { file.endsWith(fromModule) }
            }.distinct()
            // A module file at the top level gives the root "", which becomes "?.lua;?/init.lua".
            if (roots.isEmpty()) return null
            // A second `;` at the end is Lua's convention for "IN ADDITION to the default
            // path", so installed rocks keep working
            return roots.joinToString(";") { "$it?.lua;$it?/init.lua" } + ";;"
        }
    }
}
