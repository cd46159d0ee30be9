/*
 * Lists the runnable scripts and tasks declared for a Python project, reading pyproject.toml
 * through PythonProject plus hatch.toml, pixi.toml, tox.ini and noxfile.py. plan appends entries
 * tool by tool, so the result keeps that source order. Tox environments come either from an INI
 * parse by PyprojectReader or from TOML, and their brace groups are expanded. Nox sessions come
 * from decorated functions found in a tree-sitter parse. PyprojectReader is a small line-based INI
 * reader that yields IniFile section maps.
 */
package app.runner

import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

/** Collects the scripts and tasks a Python project's tools declare. */
object ScriptRunPlanner {
    private val session = Regex("""^@\s*(?:nox\.)?session\b""")

    /**
     * In order: `[project.scripts]` and Poetry scripts (both installed programs), then pdm, hatch
     * (grouped by environment), pixi, poe, taskipy, tox (`-e`) and nox (`-s`).
     */
    fun plan(project: PythonProject, files: List<String>): List<PythonScript> {
        val tool = project.pyproject?.path("tool")
        // Lazy, so requirement files and the Pipfile are read only when poe or taskipy tasks
        // exist.
        val deps by lazy { DependencyResolver.collect(project, files) }
        // Keys beginning with '_' are left out, and a missing node yields no names.
        fun names(node: JsonNode?): List<String> = node?.propertyNames().orEmpty().filterNot { it.startsWith("_") }
        fun script(source: String, name: String, program: String, vararg args: String, group: String? = null, installed: Boolean = false) =
            PythonScript(source, name, group, installed, program, args.toList())
        val scripts = mutableListOf<PythonScript>()
        names(project.pyproject?.path("project")?.path("scripts")).forEach { scripts += script("project", it, it, installed = true) }
        names(tool?.path("poetry")?.path("scripts")).forEach { scripts += script("poetry", it, it, installed = true) }
        names(tool?.path("pdm")?.path("scripts")).forEach { scripts += script("pdm", it, "pdm", "run", it) }
        // The [tool.hatch.envs] table wins when it is a table; hatch.toml is read only otherwise.
        // Scripts in the `default` env run by bare name, others as `env:name`, so env test with
        // script cov gives `hatch run test:cov`.
        val hatch = tool?.path("hatch")?.path("envs")?.takeIf { it.isObject } ?: project.readToml("hatch.toml")?.path("envs")
        hatch?.properties()?.forEach { (env, node) ->
            names(node.path("scripts")).forEach { scripts += script("hatch", it, "hatch", "run", if (env == "default") it else "$env:$it", group = env) }
        }
        // Here pixi.toml wins over [tool.pixi.tasks]: once pixi.toml parses, its tasks node is
        // used even when it holds no tasks.
        val pixi = project.readToml("pixi.toml")?.path("tasks") ?: tool?.path("pixi")?.path("tasks")
        names(pixi).forEach { scripts += script("pixi", it, "pixi", "run", it) }
        // Poe and taskipy tasks run through their own runner commands, which count as installed
        // only when the project declares poethepoet or taskipy.
        names(tool?.path("poe")?.path("tasks")).forEach { scripts += script("poe", it, "poe", it, installed = "poethepoet" in deps) }
        names(tool?.path("taskipy")?.path("tasks")).forEach { scripts += script("taskipy", it, "task", it, installed = "taskipy" in deps) }
        toxEnvironments(project, tool).forEach { scripts += script("tox", it, "tox", "-e", it) }
        // Only top-level decorated functions are considered; a noxfile that fails to parse yields
        // no sessions instead of an error.
        project.read("noxfile.py")?.let { runCatching { PythonParser.parse("python", it) }.getOrNull() }?.let { tree ->
            tree.root().children().filter { it.type() == "decorated_definition" }
                .filter { definition -> definition.children().any { it.type() == "decorator" && session.containsMatchIn(tree.text(it)) } }
                .mapNotNull { it.childByField("definition")?.childByField("name")?.let(tree::text) }
                .filterNot { it.startsWith("_") }
                .forEach { scripts += script("nox", it, "nox", "-s", it) }
        }
        return scripts
    }

    /** tox.ini, or pyproject's `legacy_tox_ini`, else its native `[tool.tox]`: envlist entries, then `[testenv:…]` sections. */
    private fun toxEnvironments(project: PythonProject, tool: JsonNode?): List<String> {
        val ini = project.read("tox.ini") ?: tool?.path("tox")?.path("legacy_tox_ini")?.takeIf { it.isString }?.asString()
        val names = if (ini != null) {
            val sections = PyprojectReader.parse(ini).sections
            // Envlist entries are split on newlines and on commas outside braces, so
            // `py{310,311},lint` splits into `py{310,311}` and `lint`.
            val envlist = sections["tox"]?.let { it["envlist"] ?: it["env_list"] }.orEmpty().split(Regex(""",(?![^{]*})|\n"""))
            envlist + sections.keys.filter { it.startsWith("testenv:") }.map { it.removePrefix("testenv:") }
        } else {
            val native = tool?.path("tox")
            // Native [tool.tox] contributes its env_list entries and the names of its env tables.
            native?.path("env_list")?.values()?.map { it.asString() }.orEmpty() + native?.path("env")?.propertyNames().orEmpty()
        }
        // Names are trimmed, blanks are dropped, and duplicates are removed after expansion, so an
        // env listed in envlist and also given a testenv section appears once.
        return names.map { it.trim() }.filter { it.isNotEmpty() }.flatMap(::expand).distinct()
    }

    /** Expands tox's brace groups: `py{310,311}` gives `py310` and `py311`. */
    private fun expand(name: String): List<String> {
        // The first group with no nested braces is replaced by each option, and the result is
        // expanded again. So `py{310,311}-{a,b}` gives py310-a, py310-b, py311-a and py311-b.
        val group = Regex("""\{([^{}]*)}""").find(name) ?: return listOf(name)
        return group.groupValues[1].split(',').flatMap { expand(name.replaceRange(group.range, it.trim())) }
    }
}

/** An INI file's sections, each a map of its keys; continuation lines join their value with "\n". */
class IniFile(val sections: Map<String, Map<String, String>>)

/** Reads INI files such as setup.cfg and tox.ini. */
object PyprojectReader {
    /**
     * Comments are whole lines starting with # or ;. A repeated section header reopens the same
     * map, so its keys merge and later values overwrite earlier ones.
     */
    fun parse(text: String): IniFile {
        val sections = linkedMapOf<String, MutableMap<String, String>>()
        var section: MutableMap<String, String>? = null
        var key: String? = null
        for (line in text.lines()) {
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() || trimmed[0] == '#' || trimmed[0] == ';' -> continue
                trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                    section = sections.getOrPut(trimmed.substring(1, trimmed.length - 1).trim()) { linkedMapOf() }
                    key = null
                }
                // An indented line continues the last key, and this check runs before key parsing.
                // For example, `deps =` followed by indented `pytest` and `coverage` gives
                // "\npytest\ncoverage", and an indented `a = b` is appended as text rather than
                // parsed.
                line[0].isWhitespace() && section != null && key != null -> section[key] = section[key] + "\n" + trimmed
                else -> {
                    // The line is split at the first '=' or ':', so `a: b=c` gives key a and value
                    // `b=c`. Lines with no separator, with a separator at position 0, or appearing
                    // before any section are ignored.
                    val split = trimmed.indexOfAny(charArrayOf('=', ':'))
                    if (split > 0 && section != null) {
                        key = trimmed.substring(0, split).trim()
                        section[key] = trimmed.substring(split + 1).trim()
                    }
                }
            }
        }
        return IniFile(sections)
    }
}
