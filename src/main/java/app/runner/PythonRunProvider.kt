package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoPytest
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.web.AsgiServer
import com.altatix.projectmodel.python.web.WsgiTarget
import com.altatix.runner.toolchain.PythonScriptRun
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.Setup
import com.altatix.runner.toolchain.TestCommand

/**
 * Python: the install step for what a lock or requirements file names, Django and
 * web app servers, scripts with a __main__ guard, package entry points and the
 * scripts and tasks the project's tools declare; tests run through pytest,
 * Django's runner or unittest.
 */
class PythonRunProvider(
    private val machine: () -> PythonMachine = { PythonMachine.current() },
) : RunProvider {
    // Also the runner id stamped on every TestCommand that buildCommand returns.
    override val id = "python"
    override val label = "Python"
    override val configFiles = setOf(
        "manage.py", "pyproject.toml", "requirements.txt", "Pipfile",
        "setup.py", "environment.yml", "environment.yaml", "pixi.toml",
    )
    // The pytest config files are watched as well, because isPytestProject reads them to choose
    // between pytest, Django's runner and unittest.
    override val watchedFiles = configFiles + setOf(
        "pytest.ini", "pytest.toml", ".pytest.toml", "setup.cfg", "tox.ini",
    )
    override val testedExtensions = setOf("py")

    // Suggestions are built in a fixed order: the install step and environment creation first,
    // then Django's runserver, Reflex, scanned apps, Django's WSGI/ASGI servers, `__main__`-guard
    // scripts, `__main__.py` packages, tool-declared scripts, and last the manage.py commands. If
    // ProjectFilter rejects the directory, nothing is suggested.
    override fun suggestRuns(path: String, ctx: ProjectContext): List<RunSuggestion> {
        val dir = ProjectContext.parentDir(path)
        if (!ProjectFilter.accepts(dir) { ctx.exists(it) }) return emptyList()
        // This is the interpreter argv from resolvePython, such as ["python3"] when no interpreter
        // is found, or ["./.venv/bin/python"]. It is never empty, so make and makeRunSuggestion
        // can take its first element.
        val bare = pythonRunArgs(dir, ctx)
        // The last path segment names the runs, so "services/api" gives "api". The root
        // directory's empty segment falls back to the project name.
        val project = dir.substringAfterLast('/').ifEmpty { ctx.projectName() }
        // Runs name a .env file when the project has one or its .env.example.
        val envFile = if (ctx.exists(ProjectContext.join(dir, ".env")) || ctx.exists(ProjectContext.join(dir, ".env.example"))) ".env" else null
        // Runs built by make execute the interpreter argv followed by args, for example
        // ["./.venv/bin/python", "manage.py", "runserver"].
        fun make(name: String, args: List<String>, reason: String) =
            makeRunSuggestion(project, bare, dir, envFile, name, args, reason)
        val suggestions = mutableListOf<RunSuggestion>()
        suggestions += listOfNotNull(
            installSuggestion(dir, project, bare, ctx),
            EnvSuggestions.suggestCreateEnv(project, dir, ctx),
        )
        // This is true only when manage.py exists and its parsed imports include django. A missing
        // file makes readText null, which compares unequal to true.
        val manage = ctx.readText(ProjectContext.join(dir, "manage.py"))
            ?.let { "django" in PythonSourceParser.parse(it).imports } == true
        if (manage) {
            suggestions += make("runserver", listOf("manage.py", "runserver"), "Django project")
                .withAppUrl("http://127.0.0.1:8000")
                .withFramework("Django")
        }
        val reflex = ctx.readText(ProjectContext.join(dir, "rxconfig.py"))
            ?.let { "reflex" in PythonSourceParser.parse(it).imports } == true
        if (reflex) {
            // Reflex runs as a program through makeSuggestion, so LaunchResolver decides whether
            // it goes through the interpreter or by name.
            suggestions += makeSuggestion("reflex run", bare, "reflex", listOf("run"), dir, project, emptyMap(), "Reflex app", envFile).withFramework("Reflex")
        }
        val files = ctx.listFiles(dir)
        // Pairs the collected dependencies with the interpreter's environment. The script scanner
        // and both server finders decide from this which servers and frameworks are available.
        val environment = ProjectContext2(
            DependencyResolver.collect(projectFor(dir, ctx), files),
            resolvePython(dir, ctx).environment,
        )
        val apps = PythonScriptScanner.scan(files, { ctx.readText(ProjectContext.join(dir, it)) }, environment)
        for (app in apps) {
            val program = app.program
            // Apps naming a program launch that program; the others are interpreter arguments. In
            // both cases the app's env is merged over PYTHONUNBUFFERED.
            val base = if (program != null) makeSuggestion(app.name, bare, program, app.args, dir, project, app.env, app.reason, envFile) else make(app.name, app.args, app.reason).withEnvironment(app.env)
            suggestions += base.withAppUrl(app.url).withFramework(app.framework)
        }
        // A Django project is also offered through each WSGI server and the ASGI server found.
        val djangoProject = if (manage) DjangoProjectLoader.load(files) { ctx.readText(ProjectContext.join(dir, it)) } else null
        djangoProject?.let { django ->
            django.settings?.module?.let { settings ->
                moduleFromPath(settings, "wsgi", dir, ctx)?.let { wsgi ->
                    for (server in WsgiServerCandidate.find(environment)) {
                        val target = WsgiTarget(wsgi, "application")
                        suggestions += make(
                            "${server.distribution} ${wsgi.substringBefore('.')}",
                            server.args(target),
                            "Django project served by ${server.distribution}",
                        ).withAppUrl(server.url).withFramework("Django")
                    }
                }
                val asgi = moduleFromPath(settings, "asgi", dir, ctx)
                val server = AsgiServer.find(environment)
                // ASGI needs both an asgi module beside the settings and an ASGI server in the
                // environment; only the single server found is offered.
                if (asgi != null && server != null) {
                    suggestions += make(
                        "${server.distribution} ${asgi.substringBefore('.')}",
                        server.args("$asgi:application", false, environment),
                        "Django project served by ${server.distribution}",
                    ).withAppUrl(server.url).withFramework("Django")
                }
            }
        }
        // Files that the scanner already turned into app runs are not offered again as plain
        // scripts.
        val served = apps.map { it.file }.toSet()
        for (script in candidateScripts) {
            // This cap counts every suggestion so far, not just scripts. With 2 scanned apps,
            // script scanning stops once the list holds 8 entries.
            if (suggestions.size >= 6 + apps.size) break
            if (script in served) continue
            val source = ctx.readText(ProjectContext.join(dir, script)) ?: continue
            if (!PythonSourceParser.parse(source).hasMainGuard) continue
            // The run is named after the file's base name, so "tools/seed.py" is named "seed" and
            // runs as ["…python", "tools/seed.py"].
            suggestions += make(script.substringAfterLast('/').removeSuffix(".py"), listOf(script), "Python script with a __main__ guard")
        }
        // Only a top-level package directory matches, optionally under src/, such as
        // "mycli/__main__.py" or "src/mycli/__main__.py". Deeper packages do not match.
        val mains = ctx.listFiles(dir).filter { file ->
            file.matches(Regex("(?:src/)?[A-Za-z_]\\w*/__main__\\.py"))
        }
        // Packages are sorted by path and at most the first 6 are offered.
        for (main in mains.sorted().take(6)) {
            val module = main.removeSuffix("/__main__.py").removePrefix("src/")
            var suggestion = make(module.replace('/', '.'), listOf("-m", module.replace('/', '.')), "Python package with a __main__.py")
            // In a src layout, `-m mycli` can only find the package if src is on PYTHONPATH.
            if (main.startsWith("src/")) suggestion = suggestion.withEnvironment(mapOf("PYTHONPATH" to "src"))
            suggestions += suggestion
        }
        // Scripts are grouped by the tool that declared them, and each tool contributes at most
        // 20.
        val scripts = pythonScripts(dir, ctx).groupBy { it.script.source }
        for ((_, group) in scripts) for (script in group.take(20)) {
            suggestions += RunSuggestion(
                definition = script.definition,
                reason = describeScript(script.script.source, script.script.name),
            )
        }
        if (manage && djangoProject != null) {
            // When the project tests with pytest, djangoCommands leaves out manage.py test.
            for ((name, args, reason) in djangoCommands(djangoProject, isPytestProject(path, dir, ctx) || DjangoPytest.of(projectFor(dir, ctx), files).uses)) {
                // Each command runs as interpreter, then manage.py, then its args, and is grouped
                // under "Django".
                suggestions += make(name, listOf("manage.py") + args, reason).withFramework("Django").copy(group = "Django")
            }
        }
        return suggestions
    }

    /**
     * Finds the ``wsgi``/``asgi`` module beside a Django settings module: the
     * longest package prefix of the settings module under which
     * ``<suffix>.py`` exists, as a dotted module name.
     */
    private fun moduleFromPath(name: String, suffix: String, dir: String, ctx: ProjectContext): String? {
        // The settings module's last segment is dropped and shorter prefixes are tried from
        // longest to shortest. "config.settings.prod" tries config/settings/wsgi.py, then
        // config/wsgi.py, returning "config.settings.wsgi" or "config.wsgi". A one-segment name
        // has no prefixes and yields null.
        val parts = name.split('.').dropLast(1)
        for (length in parts.size downTo 1) {
            val prefix = parts.take(length)
            if (ctx.exists(ProjectContext.join(dir, (prefix + suffix).joinToString("/") + ".py"))) return (prefix + suffix).joinToString(".")
        }
        return null
    }

    private fun djangoCommands(project: DjangoProject, usingPytest: Boolean): List<Triple<String, List<String>, String>> {
        val settings = project.settingsFile
        // Without a settings file, collectstatic is offered. Otherwise the lambda's `&&` binds
        // before `||`, so collectstatic is offered only when the settings set STATIC_ROOT and
        // either install staticfiles or are not complete.
        val offerCollectstatic = settings?.let { !it.installs("django.contrib.staticfiles") && it.complete || !it.sets("STATIC_ROOT") } != true
        // Optional entries are null when not wanted and filterNotNull drops them, so the list
        // keeps this order.
        val fixed = listOf(
            Triple("migrate", listOf("migrate"), "Django: apply the apps' migrations to the database"),
            Triple("makemigrations", listOf("makemigrations", "--noinput"), "Django: write migrations for changed models"),
            Triple("showmigrations", listOf("showmigrations"), "Django: each app's migrations and which are applied"),
            Triple("check", listOf("check"), "Django: run the system checks"),
            if (!usingPytest) Triple("test", listOf("test"), "Django: run the tests with Django's runner") else null,
            if (offerCollectstatic) Triple("collectstatic", listOf("collectstatic", "--noinput"), "Django: gather static files into STATIC_ROOT") else null,
        ).filterNotNull()
        // Project commands are dropped when their names clash with the fixed commands, the
        // reserved interactive ones or runserver. distinctBy then keeps the first of any duplicate
        // names.
        val shadowed = fixed.map { it.first }.toSet() + djangoReservedCommands + "runserver"
        val custom = project.commands.filter { it.name !in shadowed }.distinctBy { it.name }
            .map { Triple(it.name, listOf(it.name), "Django command of ${it.app} (${it.file})") }
        return fixed + custom
    }

    // A null URL leaves the suggestion unchanged.
    private fun RunSuggestion.withAppUrl(url: String?): RunSuggestion =
        if (url == null) this else copy(definition = definition.copy(appUrl = url))

    private fun RunSuggestion.withFramework(label: String): RunSuggestion {
        // The label is lowercased and everything but a-z and 0-9 is removed, so "Django" becomes
        // "django".
        return copy(definition = definition.copy(framework = label.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }))
    }

    private fun RunSuggestion.withEnvironment(env: Map<String, String>): RunSuggestion =
        if (env.isEmpty()) this else copy(definition = definition.copy(env = definition.env + env))

    private fun makeSuggestion(name: String, bare: List<String>, program: String, args: List<String>, dir: String, project: String, env: Map<String, String>, reason: String, envFile: String?): RunSuggestion {
        // An installed program runs through the interpreter when it can; else by its name.
        val command = (LaunchResolver.resolve(bare, program) ?: listOf(program)) + args
        return RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$project: $name",
                launch = RunLaunch(executable = command.first(), args = command.drop(1)),
                cwd = ProjectContext.workingDir(dir),
                env = mapOf("PYTHONUNBUFFERED" to "1") + env,
                envFile = envFile,
            ),
            reason = reason,
        )
    }

    private fun pythonRunArgs(path: String, ctx: ProjectContext): List<String> =
        resolvePython(path, ctx).run

    // Like makeSuggestion, but the interpreter argv is the command prefix and no extra env is
    // merged.
    private fun makeRunSuggestion(
        project: String,
        bare: List<String>,
        dir: String,
        envFile: String?,
        name: String,
        args: List<String>,
        reason: String,
    ): RunSuggestion = RunSuggestion(
        definition = RunConfigurationRequest(
            name = "$project: $name",
            launch = RunLaunch(
                executable = bare.first(),
                args = bare.drop(1) + args,
            ),
            cwd = ProjectContext.workingDir(dir),
            env = mapOf("PYTHONUNBUFFERED" to "1"),
            envFile = envFile,
        ),
        reason = reason,
    )

    /**
     * The interpreter that decides which programs are installed, and the argv
     * the suggested runs execute with.
     */
    fun resolvePython(path: String, ctx: ProjectContext): ResolvedPython {
        // This resolution result comes back as is when its run argv already has several elements.
        val resolved = PythonInterpreterResolver.resolve(projectFor(path, ctx))
        if (resolved.run.size > 1) return resolved
        // When no interpreter is found, the run falls back to ["python3"]. installSuggestion tests
        // for exactly this list.
        val found = resolved.python
            ?: return resolved.copy(run = listOf("python3"))
        // An interpreter inside the workspace runs by its path relative to the project.
        val dir = ctx.root.resolve(path).normalize()
        // An interpreter under the workspace root becomes "./" plus its path from the project
        // directory with forward slashes: root /w, path "api" and /w/api/.venv/bin/python give
        // "./.venv/bin/python". Any other interpreter keeps its absolute path.
        val run = if (found.startsWith(ctx.root)) "./" + dir.relativize(found).toString().replace('\\', '/') else found.toString()
        return resolved.copy(run = listOf(run))
    }

    /** Script sources that are pyproject.toml tables. */
    private val projectToolNames = setOf("project", "poetry")

    /** Describes a script by the tool that declares it. */
    private fun describeScript(source: String, name: String): String = when (source) {
        in projectToolNames -> "pyproject.toml script \"$name\""
        "pdm" -> "[tool.pdm.scripts] \"$name\""
        "hatch" -> "Hatch script \"$name\""
        "pixi" -> "pixi task \"$name\""
        "poe" -> "Poe task \"$name\""
        "taskipy" -> "taskipy task \"$name\""
        "tox" -> "tox environment \"$name\""
        "nox" -> "nox session \"$name\""
        else -> "$source \"$name\""
    }

    /** Runs for the scripts and tasks the project's tools declare. */
    fun pythonScripts(path: String, ctx: ProjectContext): List<PythonScriptRun> {
        // The planned scripts are turned into launchable runs that share the interpreter argv and
        // naming used by suggestRuns.
        val bare = pythonRunArgs(path, ctx)
        val project = path.substringAfterLast('/').ifEmpty { ctx.projectName() }
        val scripts = ScriptRunPlanner.plan(projectFor(path, ctx), ctx.listFiles(path))
        return scripts.mapNotNull { declared ->
            val run = (if (declared.installed) LaunchResolver.resolve(bare, declared.program) else listOf(declared.program))
                ?: if (declared.source in projectToolNames) null else listOf(declared.program)
            run ?: return@mapNotNull null
            // A grouped task gets group and name joined by a colon, so group "lint" with name
            // "check" becomes "lint:check".
            val taskName = when (declared.group) {
                null -> declared.name
                else -> "${declared.group}:${declared.name}"
            }
            val command = run + declared.args
            PythonScriptRun(declared, RunConfigurationRequest(
                name = "$project: " + when (declared.source) { in projectToolNames -> taskName; else -> "${declared.source} $taskName" },
                launch = RunLaunch(executable = command.first(), args = command.drop(1)),
                cwd = ProjectContext.workingDir(path),
                env = mapOf("PYTHONUNBUFFERED" to "1"),
            ))
        }
    }

    /**
     * The setup step that installs what the project's lock, Pipfile or
     * requirements file names.
     */
    private fun installSuggestion(dir: String, project: String, bare: List<String>, ctx: ProjectContext): RunSuggestion? {
        // The branches are tried in this order and the first match wins, so uv.lock outranks
        // poetry.lock, pdm.lock, pixi, Pipfile and requirements.txt. hasEnvironment is true,
        // false, or null when it is not judged.
        fun step(verb: String, launch: RunLaunch, hasEnvironment: Boolean?, reason: String) =
            makeInstallSuggestion(project, dir, verb, launch, hasEnvironment, reason)
        fun command(vararg args: String) = launchOf(*args)
        return when {
            ctx.exists(ProjectContext.join(dir, "uv.lock")) ->
                step("sync", command("uv", "sync"), ctx.isDirectory(ProjectContext.join(dir, ".venv")), "uv.lock")
            ctx.exists(ProjectContext.join(dir, "poetry.lock")) ->
                step("install", command("poetry", "install"), ctx.isDirectory(ProjectContext.join(dir, ".venv")).takeIf { it }, "poetry.lock")
            ctx.exists(ProjectContext.join(dir, "pdm.lock")) ->
                step("install", command("pdm", "install"), ctx.isDirectory(ProjectContext.join(dir, ".venv")) || ctx.isDirectory(ProjectContext.join(dir, "__pypackages__")), "pdm.lock")
            ctx.exists(ProjectContext.join(dir, "pixi.lock")) || ctx.exists(ProjectContext.join(dir, "pixi.toml")) ->
                step("install", command("pixi", "install"), ctx.isDirectory(ProjectContext.join(dir, ".pixi")), "pixi.toml")
            ctx.exists(ProjectContext.join(dir, "Pipfile")) ->
                step("install", command("pipenv", "install"), null, "Pipfile")
            // The python3 fallback means no interpreter was found. The step then creates .venv and
            // installs into it through one shell script, and is marked as needed.
            ctx.exists(ProjectContext.join(dir, "requirements.txt")) && bare == listOf("python3") ->
                step("install", ShellCommands.shellScript("python3 -m venv .venv", ".venv/bin/python -m pip install -r requirements.txt"), false, "requirements.txt")
            // When the interpreter is a single path ending in venv/bin/python, such as
            // "./.venv/bin/python", pip runs through it. A requirements.txt paired with any other
            // interpreter gets no install step.
            ctx.exists(ProjectContext.join(dir, "requirements.txt")) && bare.size == 1 && bare.first().endsWith("venv/bin/python") ->
                step("install", command(bare.first(), "-m", "pip", "install", "-r", "requirements.txt"), true, "requirements.txt")
            else -> null
        }
    }


    // Only an explicit false marks the step Setup.NEEDED with the "not set up yet" reason; true
    // and null both give an offered step.
    private fun makeInstallSuggestion(project: String, dir: String, verb: String, launch: RunLaunch, hasEnvironment: Boolean?, reason: String): RunSuggestion =
        RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$project: $verb",
                launch = launch,
                cwd = ProjectContext.workingDir(dir),
                env = mapOf("PYTHONUNBUFFERED" to "1"),
            ),
            reason = if (hasEnvironment == false) "Not set up yet (no environment here): run this before its programs" else "Installs what $reason names",
            setup = if (hasEnvironment == false) Setup.NEEDED else Setup.OFFERED,
        )

    // The first argument becomes the executable and the rest its args, so at least one argument is
    // required.
    private fun launchOf(vararg args: String) = RunLaunch(executable = args.first(), args = args.drop(1))

    override fun buildCommand(path: String, ctx: ProjectContext, tests: List<String>): TestCommand? {
        // No tests means there is no command to build.
        if (tests.isEmpty()) return null
        val dir = ProjectContext.parentDir(path)
        val bare = pythonRunArgs(dir, ctx)
        // Test paths are made relative to the project directory, so dir "api" turns
        // "api/tests/test_x.py" into "tests/test_x.py".
        val relative = tests.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        val files = ctx.listFiles(dir)
        val pytest = DjangoPytest.of(projectFor(dir, ctx), files)
        val usesPytest = isPytestProject(path, dir, ctx) || pytest.uses
        // pytest-django declared but not configured: the run sets the settings module.
        val settings = if (usesPytest && pytest.declared && !pytest.configured)
            DjangoProjectLoader.load(files) { ctx.readText(ProjectContext.join(dir, it)) }?.settings?.module
        else null
        // A found module gives a prefix such as ["env", "DJANGO_SETTINGS_MODULE=mysite.settings"]
        // placed before the interpreter argv.
        val prefix = settings?.let { listOf("env", "DJANGO_SETTINGS_MODULE=$it") } ?: emptyList()
        if (!usesPytest) {
            val manage = ctx.readText(ProjectContext.join(dir, "manage.py"))
                ?.let { "django" in PythonSourceParser.parse(it).imports } == true
            if (manage) {
                // Django's runner takes dotted labels, so "polls/tests.py" and
                // "polls/tests/__init__.py" both become "polls.tests".
                val modules = relative.map { it.removeSuffix(".py").removeSuffix("/__init__").replace('/', '.') }
                return TestCommand(id, ProjectContext.workingDir(dir), bare + listOf("manage.py", "test") + modules)
            }
            // unittest receives the relative paths unchanged.
            return TestCommand(id, ProjectContext.workingDir(dir), bare + listOf("-m", "unittest") + relative)
        }
        return TestCommand(id, ProjectContext.workingDir(dir), prefix + bare + listOf("-m", "pytest") + relative)
    }

    /**
     * Whether an explicit tests path is collected by pytest rather than
     * unittest: a config pytest reads (``pytest.ini``, a ``pytest.toml``, a
     * ``tox.ini``/``setup.cfg`` section), a conftest or a pytest dependency
     * marks the project.
     */
    private fun isPytestProject(path: String, dir: String, ctx: ProjectContext): Boolean {
        // A pytest-only config file given as the path settles the question at once. tox.ini and
        // setup.cfg count only through their sections below.
        if (path.substringAfterLast('/') in setOf("pytest.ini", "pytest.toml", ".pytest.toml")) return true
        return listOf("conftest.py", "pytest.ini", "pytest.toml", ".pytest.toml", "tests/conftest.py")
            .any { ctx.exists(ProjectContext.join(dir, it)) }
            || configSections.any { (file, section) -> ctx.readText(ProjectContext.join(dir, file))?.let { PyprojectReader.parse(it).sections.containsKey(section) } == true }
             || dependsOnPytest(dir, ctx)
    }

    /**
     * Whether a project depends on pytest, or its setup.py names pytest in one
     * of its ``*_require(s)`` keyword arguments.
     */
    private fun dependsOnPytest(path: String, ctx: ProjectContext): Boolean {
        val project = projectFor(path, ctx)
        // The checks run from cheapest to costliest: the declared dependency, then the collected
        // dependencies, then a parse of setup.py.
        if (project.dependency("pytest") != null) return true
        if (DependencyResolver.contains(DependencyResolver.collect(project, ctx.listFiles(path)), "pytest")) return true
        val source = ctx.readText(ProjectContext.join(path, "setup.py")) ?: return false
        // A setup.py that is missing or fails to parse counts as not depending on pytest.
        val tree = runCatching { PythonParser.parse("python", source) }.getOrNull() ?: return false
        // Only keyword arguments named install_requires, tests_require, extras_require or
        // setup_requires are searched. Every string beneath them is normalized and compared with
        // "pytest", so tests_require=["pytest"] matches.
        return tree.root().descendants()
            .filter { argument ->
                argument.type() == "keyword_argument" && tree.text(argument.childByField("name") ?: return@filter false) in setOf("install_requires", "tests_require", "extras_require", "setup_requires")
            }.flatMap { it.descendants() }.filter { it.type() == "string_content" }
            .any { DependencyResolver.normalizeName(tree.text(it)) == "pytest" }
    }

    // The walk is lazy and depth-first in pre-order, and it does not include the node itself.
    private fun SyntaxNode.descendants(): Sequence<SyntaxNode> =
        sequence { for (c in children()) { yield(c); yieldAll(c.descendants()) } }

    companion object {
        // Config files and the section in each that configures pytest.
        private val configSections = listOf("setup.cfg" to "tool:pytest", "tox.ini" to "pytest")

        /**
         * These interactive manage.py commands are never offered as project commands.
         */
        private val djangoReservedCommands = setOf("shell", "dbshell", "createsuperuser", "changepassword")

        /**
         * This is computed once in the companion and shared by every provider instance.
         */
        private val candidateScripts = PythonScriptScanner.candidates()
    }

    // Each call builds a new PythonProject and calls the machine supplier again.
    fun projectFor(path: String, ctx: ProjectContext): PythonProject =
        PythonProject(path, ctx, ctx.root, machine())
}
