/*
 * Scans Python sources for things that can be run. PythonSourceParser reduces a module to its
 * imported top-level packages and whether it has a top-level `__main__` guard. PythonScriptScanner
 * combines those imports with regex checks to propose Flask, FastAPI and Streamlit launches.
 * DjangoProjectLoader reads manage.py, the settings module and management command paths into a
 * DjangoProject. Each of these parses with PythonParser and turns a parse failure into an empty
 * result or null instead of throwing. WsgiServerCandidate picks the WSGI servers installed in the
 * environment and builds their `-m` arguments.
 */
package app.runner

import com.altatix.projectmodel.python.django.DjangoCommand
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoSettings
import com.altatix.projectmodel.python.django.DjangoSettingsFile
import com.altatix.projectmodel.python.web.AsgiServer
import com.altatix.projectmodel.python.web.WsgiTarget

/** What a Python module imports (top-level names, at any depth) and whether it has a module-level `__main__` guard. */
data class PythonSource(val imports: Set<String>, val hasMainGuard: Boolean)

object PythonSourceParser {
    /**
     * The regex runs on the condition with all whitespace removed. It accepts either operand order
     * and either quote style, but needs the same quote on both sides of `__main__`.
     */
    private val mainGuard = Regex("""__name__==(['"])__main__\1|(['"])__main__\2==__name__""")

    fun parse(text: String): PythonSource {
        val tree = runCatching { PythonParser.parse("python", text) }.getOrNull() ?: return PythonSource(emptySet(), false)
        val imports = mutableSetOf<String>()
        // Only a dotted_name counts, and only its first segment, so `import os.path` records os;
        // relative module names are a different node type and add nothing.
        fun module(node: SyntaxNode?) {
            if (node?.type() == "dotted_name") imports += tree.text(node).substringBefore('.').trim()
        }
        fun visit(node: SyntaxNode) {
            when (node.type()) {
                "import_statement" -> node.children().forEach { module(if (it.type() == "aliased_import") it.childByField("name") else it) }
                "import_from_statement" -> module(node.childByField("module_name"))
            }
            node.children().forEach(::visit)
        }
        visit(tree.root())
        // Only direct children of the module root are checked, so a guard inside a function or
        // another block is not seen; an if with no condition field counts as no guard.
        val guard = tree.root().children().any { statement ->
            statement.type() == "if_statement" &&
                mainGuard.containsMatchIn(tree.text(statement.childByField("condition") ?: return@any false).filterNot(Char::isWhitespace))
        }
        return PythonSource(imports, guard)
    }
}

/** A web or UI app found in a module; a null [program] runs [args] through the interpreter. */
data class PythonApp(
    val name: String,
    val program: String?,
    val args: List<String>,
    val env: Map<String, String>,
    val reason: String,
    val url: String?,
    val framework: String,
    val file: String,
)

/** Finds Flask, FastAPI and Streamlit apps in the project's top modules. */
object PythonScriptScanner {
    private val scanned = Regex("""(?:src/)?(?:[A-Za-z]\w*/)?(?:[A-Za-z]\w*|__init__)\.py""")
    private val skipped = Regex("""^(?:src/)?(?:tests?|pages|migrations)/|(?:^|/)(?:test_\w*|\w*_test|conftest|setup|manage|noxfile)\.py$""")
    private val flaskApp = Regex("""\bFlask\s*\(""")
    private val fastApiApp = Regex("""^(\w+)\s*=\s*(?:fastapi\.)?FastAPI\s*\(""", RegexOption.MULTILINE)

    fun candidates(): List<String> = listOf("main.py", "app.py", "run.py", "server.py", "cli.py")

    /** [files] are relative to the project and [read] reads them. A framework counts when declared, installed, or nothing is declared. */
    fun scan(files: List<String>, read: (String) -> String?, env: ProjectContext2): List<PythonApp> {
        // An empty declared set means nothing is known, so every framework is allowed; otherwise a
        // framework must be declared or installed.
        fun available(name: String) = env.deps.isEmpty() || name in env.deps || env.environment.has(name)
        // Files may sit under an optional src/ and at most one more folder; tests, pages,
        // migrations and tool files are skipped. Survivors are sorted and capped at 40 before any
        // is read. For example, `src/api/main.py` becomes module api.main with PYTHONPATH=src.
        return files.filter { scanned.matches(it) && !skipped.containsMatchIn(it) }.sorted().take(40).mapNotNull { file ->
            val module = file.removePrefix("src/").removeSuffix(".py").removeSuffix("/__init__").replace('/', '.')
            // Labels start with an ASCII letter.
            if (module.firstOrNull()?.let { it in 'a'..'z' || it in 'A'..'Z' } != true) return@mapNotNull null
            val text = read(file) ?: return@mapNotNull null
            val imports = PythonSourceParser.parse(text).imports
            val path = if (file.startsWith("src/")) mapOf("PYTHONPATH" to "src") else emptyMap()
            // The FastAPI variable must be assigned at the start of a line, so `app = FastAPI()`
            // in main.py gives `main:app`, while an indented assignment is not found.
            val fastApi = fastApiApp.find(text)?.let { "$module:${it.groupValues[1]}" }
            val server = AsgiServer.find(env)
            // Branch order makes Flask win over FastAPI, and both win over Streamlit, when a
            // module imports several frameworks. A FastAPI app goes through the environment's ASGI
            // server via the interpreter when one is found, and through plain uvicorn otherwise.
            when {
                "flask" in imports && available("flask") && flaskApp.containsMatchIn(text) ->
                    PythonApp(module, "flask", listOf("--app", module, "run", "--debug"), path, "Flask app in $file", "http://127.0.0.1:5000", "Flask", file)
                "fastapi" in imports && available("fastapi") && fastApi != null ->
                    if (server != null) PythonApp(module, null, server.args(fastApi, true, env), path, "FastAPI app in $file served by ${server.distribution}", server.url, "FastAPI", file)
                    else PythonApp(module, "uvicorn", listOf(fastApi, "--reload"), path, "FastAPI app in $file", "http://127.0.0.1:8000", "FastAPI", file)
                "streamlit" in imports && available("streamlit") ->
                    PythonApp(module, "streamlit", listOf("run", file), emptyMap(), "Streamlit app in $file", "http://localhost:8501", "Streamlit", file)
                else -> null
            }
        }
    }
}

/** Reads a Django project from manage.py, its settings module and the apps' management commands. */
object DjangoProjectLoader {
    /**
     * Captures the dotted default from a call whose quoted DJANGO_SETTINGS_MODULE key is followed
     * by a comma and a quoted name, as in `setdefault("DJANGO_SETTINGS_MODULE",
     * "mysite.settings")`.
     */
    private val settingsDefault = Regex("""DJANGO_SETTINGS_MODULE['"]\s*,\s*['"]([\w.]+)['"]""")
    /**
     * Command modules must start with a letter, so `__init__.py` and `_helpers.py` are excluded;
     * `shop/management/commands/seed.py` gives command seed in app module shop.
     */
    private val command = Regex("""(.+)/management/commands/([A-Za-z]\w*)\.py""")

    /** [files] are relative to the folder of manage.py, and [read] reads them. */
    fun load(files: List<String>, read: (String) -> String?): DjangoProject? {
        val manage = read("manage.py") ?: return null
        val module = settingsDefault.find(manage)?.groupValues?.get(1)
        // The settings module `a.b` is read from `a/b.py`, then from `a/b/__init__.py`. When there
        // is no default or no readable file, settings stays null, but a found module name is still
        // kept.
        val settings = module?.replace('.', '/')?.let { read("$it.py") ?: read("$it/__init__.py") }?.let(::readSettings)
        val commands = files.sorted().mapNotNull { command.matchEntire(it) }
            .map { DjangoCommand(it.groupValues[2], it.groupValues[1].replace('/', '.'), it.value) }
        return DjangoProject(module?.let(::DjangoSettings), settings, commands)
    }

    private fun readSettings(text: String): DjangoSettingsFile? {
        val tree = runCatching { PythonParser.parse("python", text) }.getOrNull() ?: return null
        val names = mutableSetOf<String>()
        val apps = mutableSetOf<String>()
        // complete stays true unless a top-level star import appears or an INSTALLED_APPS
        // assignment is not a plain list or tuple of string literals; a file without
        // INSTALLED_APPS stays complete.
        var complete = true
        for (statement in tree.root().children()) {
            if (statement.type() == "import_from_statement" && statement.children().any { it.type() == "wildcard_import" }) complete = false
            if (statement.type() != "expression_statement") continue
            val assignment = statement.children().firstOrNull { it.type() == "assignment" || it.type() == "augmented_assignment" } ?: continue
            // Only plain-name targets count, so `a.b = 1` and tuple targets are skipped, while
            // `+=` still records the name.
            val name = assignment.childByField("left")?.takeIf { it.type() == "identifier" }?.let(tree::text) ?: continue
            names += name
            if (name != "INSTALLED_APPS") continue
            // An augmented `INSTALLED_APPS += [...]` yields no items and so marks the file
            // incomplete; every plain assignment adds its strings to the same apps set.
            val items = assignment.childByField("right")?.takeIf { assignment.type() == "assignment" && it.type() in setOf("list", "tuple") }
                ?.children()?.filter { it.type() !in setOf("[", "]", "(", ")", ",", "comment") }
            if (items == null || items.any { it.type() != "string" }) complete = false
            items?.filter { it.type() == "string" }?.forEach { string ->
                apps += string.children().filter { it.type() == "string_content" }.joinToString("") { tree.text(it) }
            }
        }
        return DjangoSettingsFile(names, apps, complete)
    }
}

/** A WSGI server installed in the project's environment, run as `python -m <distribution>`. */
enum class WsgiServerCandidate(val distribution: String, val url: String, private val options: List<String>) {
    GUNICORN("gunicorn", "http://127.0.0.1:8000", emptyList()),
    WAITRESS("waitress", "http://127.0.0.1:8080", listOf("--listen=127.0.0.1:8080"));

    fun args(target: WsgiTarget): List<String> = listOf("-m", distribution) + options + target.toString()

    companion object {
        // Declaration order is kept, so gunicorn comes before waitress when both are installed.
        fun find(env: ProjectContext2): List<WsgiServerCandidate> = entries.filter { env.environment.has(it.distribution) }
    }
}
