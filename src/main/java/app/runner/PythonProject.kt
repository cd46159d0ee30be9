package app.runner

import com.altatix.projectmodel.python.PythonEnvironment
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.pep503
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import java.nio.file.Path

/** A Python project in the folder [path] of the workspace [ctx] (whose folder is [root]). */
class PythonProject(val path: String, val ctx: ProjectContext, val root: Path, val machine: PythonMachine) {
    /** pyproject.toml, or null when it is missing or not valid TOML. */
    val pyproject: JsonNode? by lazy { readToml("pyproject.toml") }

    /** The requirements pyproject.toml declares in [project], dependency groups and Poetry, by PEP 503 name. */
    val requirements: Map<String, String> by lazy {
        val document = pyproject ?: return@lazy emptyMap()
        val project = document.path("project")
        val pep508 = (listOf(project.path("dependencies")) + project.path("optional-dependencies").values() + document.path("dependency-groups").values())
            .flatMap { it.values() }.filter { it.isString }.map { it.asString() }
        val poetry = document.path("tool").path("poetry").let { listOf(it.path("dependencies"), it.path("dev-dependencies")) + it.path("group").values().map { group -> group.path("dependencies") } }
            .flatMap { it.properties() }.map { (name, spec) -> pep503(name) to "$name ${if (spec.isString) spec.asString() else spec.path("version").asString("")}".trim() }
        // Poetry constraints such as "^8" or "1.2" are not PEP 508, so Poetry entries are keyed by their table name.
        buildMap { for ((name, requirement) in pep508.map { DependencyResolver.normalizeName(it) to it } + poetry) putIfAbsent(name, requirement) }
    }

    /** The requirement declared for [name] in pyproject.toml or Poetry, or null. */
    fun dependency(name: String): String? = requirements[DependencyResolver.normalizeName(name)]

    fun read(file: String): String? = ctx.readText(ProjectContext.join(path, file))

    fun readToml(file: String): JsonNode? = read(file)?.let { runCatching { toml.readTree(it) }.getOrNull() }

    private companion object {
        val toml: TomlMapper = TomlMapper.builder().build()
    }
}

/** What decides which Python apps are runnable: the declared dependencies and the installed distributions. */
data class ProjectContext2(val deps: Set<String>, val environment: PythonEnvironment)

/** Finds the interpreter a project runs with. */
object PythonInterpreterResolver {
    /**
     * The first match wins: a venv here or in an ancestor, then uv, pixi and Poetry, then the
     * machine's python3, else a bare `python3`.
     */
    fun resolve(project: PythonProject): ResolvedPython {
        val ctx = project.ctx
        fun has(file: String) = ctx.exists(ProjectContext.join(project.path, file))
        for (dir in ctx.dirAndAncestors(project.path)) for (name in listOf(".venv", "venv")) {
            val venv = ProjectContext.join(dir, name)
            if (ctx.exists(ProjectContext.join(venv, "pyvenv.cfg")) || ctx.exists(ProjectContext.join(venv, "bin/python"))) {
                val python = project.root.resolve(venv).resolve("bin/python")
                return ResolvedPython(listOf(python.toString()), python, PythonEnvironment.of(python))
            }
        }
        return when {
            has("uv.lock") -> ResolvedPython(listOf("uv", "run", "python"), null, PythonEnvironment.EMPTY)
            has("pixi.toml") || has("pixi.lock") || project.pyproject?.path("tool")?.has("pixi") == true -> ResolvedPython(
                listOf("pixi", "run", "python"), null,
                PythonEnvironment.of(project.root.resolve(ProjectContext.join(project.path, ".pixi/envs/default/bin/python"))),
            )
            has("poetry.lock") -> ResolvedPython(listOf("poetry", "run", "python"), null, PythonEnvironment.EMPTY)
            else -> project.machine.python3?.let { ResolvedPython(listOf(it.toString()), it, PythonEnvironment.of(it)) }
                ?: ResolvedPython(listOf("python3"), null, PythonEnvironment.EMPTY)
        }
    }
}

/** Keeps out folders that are installed code rather than projects. */
object ProjectFilter {
    private val installed = setOf("site-packages", "node_modules", ".tox", ".nox", "__pypackages__")

    /** False inside a venv (a folder holding pyvenv.cfg), site-packages, node_modules, .tox, .nox or __pypackages__. */
    fun accepts(dir: String, exists: (String) -> Boolean): Boolean {
        val parts = dir.split('/').filter { it.isNotEmpty() && it != "." }
        return parts.none { it in installed } && (1..parts.size).none { exists(parts.take(it).joinToString("/") + "/pyvenv.cfg") }
    }
}

/** Runs a program the interpreter's environment installs. */
object LaunchResolver {
    private val managers = setOf("uv", "pixi", "poetry")

    /** `[…/bin/python]` gives `[…/bin/<program>]`, `[uv, run, python]` gives `[uv, run, <program>]` (likewise pixi, poetry); else null. */
    fun resolve(bare: List<String>, program: String): List<String>? {
        val single = bare.singleOrNull()
        if (single != null) {
            val bin = single.substringBeforeLast('/', "")
            return if ((bin == "bin" || bin.endsWith("/bin")) && single.substringAfterLast('/').startsWith("python")) listOf("$bin/$program") else null
        }
        return if (bare.size == 3 && bare[0] in managers && bare[1] == "run" && bare[2] == "python") listOf(bare[0], "run", program) else null
    }
}

/** The dependencies a project declares. */
object DependencyResolver {
    private val requirementName = Regex("""^\s*([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)(?=\s*(?:[\[(<>=!~;@,]|$))""")
    private val requirementFiles = Regex("""requirements[^/]*\.txt|requirements/[^/]+\.txt""")

    /** The PEP 503 name of a PEP 508 requirement, so `pytest>=7` gives `pytest`; "" when there is none. */
    fun normalizeName(name: String): String = requirementName.find(name)?.let { pep503(it.groupValues[1]) } ?: ""

    fun contains(deps: Set<String>, name: String): Boolean = normalizeName(name) in deps

    /** The names declared in pyproject.toml, Poetry, `requirements*.txt` and the Pipfile; [files] are relative to the project. */
    fun collect(project: PythonProject, files: List<String>): Set<String> {
        val requirements = files.filter { requirementFiles.matches(it) }
            .flatMap { project.read(it)?.lines().orEmpty() }
            .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() && !it.startsWith("-") }
        val pipfile = project.readToml("Pipfile")?.let { listOf(it.path("packages"), it.path("dev-packages")) }.orEmpty()
            .flatMap { it.propertyNames() }
        return (project.requirements.keys + (requirements + pipfile).map(::normalizeName)).filter { it.isNotEmpty() }.toSet()
    }
}
