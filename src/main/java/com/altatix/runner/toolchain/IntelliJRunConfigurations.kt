/*
 * Scans a project for saved IntelliJ run configurations and turns each supported one into a
 * RunSuggestion that holds a ready command line. Configurations come from the
 * .idea/runConfigurations directory, from the *.run.xml entries in project.files, and from the
 * RunManager component of .idea/workspace.xml. Each configuration element is dispatched on its
 * type attribute to a per-tool builder for shell, Python, Go, npm, Gradle or Maven. The builders
 * expand path macros into project-relative paths, where "" is the root, and return a Launch, which
 * buildSuggestion wraps into a RunConfigurationRequest. A builder that returns null or throws
 * drops only that one configuration.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import org.w3c.dom.Element
import app.runner.ProjectContext
import app.runner.ShellCommands
import app.runner.XmlParser

class IntelliJRunConfigurations {
    /**
     * The file is the project-relative path the configuration was read from.
     */
    data class Found(val file: String, val suggestion: RunSuggestion)

    fun findRunSuggestions(project: ProjectContext): List<Found> {
        /**
         * The manager name is only consulted for workspace.xml, so for standalone files it has no
         * effect. Results from standalone files come before those from the workspace.
         */
        val xmlConfigs = listRunConfigFiles(project).flatMap { parseConfigFile(project, it, "ProjectRunConfigurationManager") }
        val workspaceConfigs = parseConfigFile(project, ".idea/workspace.xml", "RunManager")
        return xmlConfigs + workspaceConfigs
    }

    private fun listRunConfigFiles(project: ProjectContext): List<String> {
        val dir = project.root.resolve(".idea/runConfigurations")
        val xmlFiles = if (Files.isDirectory(dir)) {
            // The stream is closed by use, and it is sorted before the limit, so the 200 kept are
            // the alphabetically first ones.
            Files.list(dir).use { stream ->
                stream.filter { it.name.endsWith(".xml") }
                    .map { ".idea/runConfigurations/${it.name}" }
                    .sorted()
                    .limit(200).toList()
            }
        } else {
            emptyList()
        }
        // These keep the order of project.files, capped at the first 200 matches.
        val runXmlFiles = project.files
            .filter { it.endsWith(".run.xml") }
            .take(200)
        return xmlFiles + runXmlFiles
    }

    private fun parseConfigFile(project: ProjectContext, path: String, managerName: String): List<Found> {
        // A missing or unreadable file, or XML that does not parse, yields an empty list rather
        // than an error.
        val text = project.readText(path) ?: return emptyList()
        val document = XmlParser.parse(text) ?: return emptyList()
        // In workspace.xml only configuration elements that are direct children of the named
        // component count. Other files take everything elementsNamed returns for "configuration".
        val configurations = if (path == ".idea/workspace.xml") {
            XmlParser.elementsNamed(document, "component")
                .filter { it.getAttribute("name") == managerName }
                .flatMap { it.childElements("configuration") }
        } else {
            XmlParser.elementsNamed(document, "configuration")
        }
        // Entries marked default="true" are skipped. runCatching means an exception in one builder
        // only discards that configuration.
        return configurations
            .filterNot { it.getAttribute("default") == "true" }
            .mapNotNull { configuration ->
                runCatching { configuration.buildSuggestion(project) }.getOrNull()?.let { Found(path, it) }
            }
    }

    private fun Element.buildSuggestion(project: ProjectContext): RunSuggestion? {
        // The return inside ifBlank exits buildSuggestion, so an unnamed configuration yields
        // null.
        val name = getAttribute("name").ifBlank { return null }
        val options = RunOptions(this)
        val launch = when (getAttribute("type")) {
            "ShConfigurationType" -> options.shellLaunch(project) ?: return null
            "PythonConfigurationType" -> options.pythonLaunch(project, this) ?: return null
            "GoApplicationRunConfiguration" -> goLaunch(project, this) ?: return null
            "js.build_tools.npm" -> npmLaunch(project, this) ?: return null
            "GradleRunConfiguration" -> gradleLaunch(project, this) ?: return null
            "MavenRunConfiguration" -> mavenLaunch(project, this) ?: return null
            else -> return null
        }
        // Only the exact string "true" selects the "Run in IntelliJ" label.
        val temporary = getAttribute("temporary") == "true"
        return RunSuggestion(
            RunConfigurationRequest(
                name,
                launch.launch,
                ProjectContext.workingDir(launch.cwd),
                launch.env
            ),
            if (temporary) "Run in IntelliJ" else "IntelliJ run configuration"
        )
    }

    private fun gradleLaunch(project: ProjectContext, configuration: Element): Launch? {
        val settings = configuration.childElements("ExternalSystemSettings").firstOrNull() ?: return null
        val options = RunOptions(settings)
        // A missing path defaults to the project root macro, which resolves to "".
        val projectPathRaw = options.optionValue("externalProjectPath") ?: "\$PROJECT_DIR\$"
        val projectDir = resolveProjectPath(project, projectPathRaw) ?: return null
        val tasks = options.optionList("taskNames").takeIf { it.isNotEmpty() } ?: return null
        // The nearest directory with a gradlew is used. For example, if that is "" while
        // projectDir is "app/sub", the result is ./gradlew -p app/sub followed by the tasks, run
        // from the root.
        val wrapperDir = project.dirAndAncestors(projectDir)
            .firstOrNull { project.exists(ProjectContext.join(it, "gradlew")) }
        val (command, cwd, extraArgs) = when {
            wrapperDir == null -> Triple("gradle", projectDir, emptyList())
            wrapperDir == projectDir -> Triple("./gradlew", projectDir, emptyList())
            else -> Triple("./gradlew", wrapperDir, listOf("-p", relativePath(wrapperDir, projectDir)))
        }
        val env = options.optionMap("env")
        // scriptParameters are passed as raw extra text, which switches the launch to shell mode
        // whenever it is non-blank.
        return Launch(commandLaunch(command, extraArgs + tasks, options.optionValue("scriptParameters")), cwd, env)
    }

    private fun mavenLaunch(project: ProjectContext, configuration: Element): Launch? {
        // getElementsByTagName searches all descendants, and the first match in document order is
        // used.
        val runnerParameters = configuration.getElementsByTagName("MavenRunnerParameters").item(0) as? Element
            ?: return null
        val options = RunOptions(runnerParameters)
        val dirRaw = options.optionValue("workingDirPath") ?: "\$PROJECT_DIR\$"
        val dir = resolveProjectPath(project, dirRaw) ?: return null
        val goals = options.optionList("goals").takeIf { it.isNotEmpty() } ?: return null
        // The wrapper is only looked for in the working directory itself, not in its ancestors.
        val command = if (project.exists(ProjectContext.join(dir, "mvnw"))) "./mvnw" else "mvn"
        val profiles = options.optionList("profiles")
        // Profiles are joined into one argument. For example, ["dev", "it"] becomes -P dev,it.
        val profileArgs = if (profiles.isEmpty()) emptyList() else listOf("-P", profiles.joinToString(","))
        return Launch(RunLaunch(executable = command, args = goals + profileArgs), dir, emptyMap())
    }

    private fun npmLaunch(project: ProjectContext, configuration: Element): Launch? {
        val packageJson = configuration.readOptionValue("package-json") ?: return null
        val packageJsonPath = resolveProjectPath(project, packageJson) ?: return null
        val cwd = ProjectContext.parentDir(packageJsonPath)
        // A missing command option defaults to "run", and the script names are appended after it.
        val script = configuration.readOptionValue("command") ?: "run"
        val scriptArgs = configuration.childElements("scripts")
            .flatMap { it.childElements("script") }
            .mapNotNull { element -> element.getAttribute("value").takeIf { it.isNotBlank() } }
        // Only the last path segment is kept, and it must be a known manager. For example,
        // "some/dir/yarn" gives "yarn", while an unknown name falls back to npm.
        val packageManager = configuration.readOptionValue("package-manager")
            ?.substringAfterLast('/')
            ?.takeIf { it in packageManagers }
            ?: "npm"
        val launch = commandLaunch(
            command = packageManager,
            args = listOf(script) + scriptArgs,
            extra = configuration.readOptionValue("arguments")
        )
        return Launch(launch, cwd, configuration.readEnvs())
    }

    private fun RunOptions.shellLaunch(project: ProjectContext): Launch? {
        // A blank or missing directory means the root. A directory that resolves outside the
        // project drops the whole configuration, because the return inside let exits shellLaunch.
        val cwd = optionValue("SCRIPT_WORKING_DIRECTORY")?.takeIf { it.isNotBlank() }
            ?.let { resolveProjectPath(project, it) ?: return null }
            ?: ""
        // Only an explicit "false" selects inline-script mode, so a missing option means a script
        // file is run.
        val isCommand = optionValue("EXECUTE_SCRIPT_FILE") == "false"
        if (isCommand) {
            val scriptText = optionValue("SCRIPT_TEXT")?.takeIf { it.isNotBlank() } ?: return null
            return Launch(RunLaunch(mode = "shell", shell = "/bin/sh", command = scriptText), cwd, emptyMap())
        }
        val scriptPath = optionValue("SCRIPT_PATH") ?: return null
        val scriptAbs = resolveProjectPath(project, scriptPath) ?: return null
        val scriptRel = relativePath(cwd, scriptAbs)
        val interpreter = optionValue("INTERPRETER_PATH")?.takeIf { it.isNotBlank() }
        val launch = if (interpreter != null) {
            commandLaunch(
                command = interpreter,
                args = parseArguments(optionValue("INTERPRETER_OPTIONS")) + scriptRel,
                extra = optionValue("SCRIPT_OPTIONS")
            )
        } else {
            commandLaunch(
                command = if (scriptRel.contains('/')) scriptRel else "./$scriptRel",
                args = emptyList(),
                extra = optionValue("SCRIPT_OPTIONS")
            )
        }
        return Launch(launch, cwd, emptyMap())
    }

    private fun RunOptions.pythonLaunch(project: ProjectContext, configuration: Element): Launch? {
        // The working directory follows the same rules as in shellLaunch: blank means the root,
        // and a path outside the project drops the configuration.
        val cwd = optionValue("WORKING_DIRECTORY")?.takeIf { it.isNotBlank() }
            ?.let { resolveProjectPath(project, it) ?: return null }
            ?: ""
        val scriptName = optionValue("SCRIPT_NAME")?.takeIf { it.isNotBlank() } ?: return null
        val moduleMode = optionValue("MODULE_MODE") == "true"
        // In module mode the name goes to -m without path resolution. Otherwise the script must
        // resolve inside the project.
        val moduleArgs = if (moduleMode) {
            listOf("-m", scriptName)
        } else {
            val scriptAbs = resolveProjectPath(project, scriptName) ?: return null
            listOf(relativePath(cwd, scriptAbs))
        }
        // Virtualenv interpreters are checked relative to cwd, and the relative path stays valid
        // because the command runs from cwd.
        val interpreter = listOf(".venv/bin/python", "venv/bin/python")
            .firstOrNull { project.exists(ProjectContext.join(cwd, it)) }
            ?: "python3"
        return Launch(
            launch = commandLaunch(interpreter, parseArguments(optionValue("INTERPRETER_OPTIONS")) + moduleArgs, optionValue("PARAMETERS")),
            cwd = cwd,
            env = configuration.readEnvs()
        )
    }

    private fun goLaunch(project: ProjectContext, configuration: Element): Launch? {
        val cwd = configuration.readOptionValue("working_directory")?.let { resolveProjectPath(project, it) ?: return null } ?: ""
        // A missing kind is treated as PACKAGE, and the package import path is passed to go run
        // unchanged.
        val target = when (configuration.readOptionValue("kind") ?: "PACKAGE") {
            "PACKAGE" -> configuration.readOptionValue("package") ?: return null
            "FILE" -> {
                val filePath = configuration.readOptionValue("filePath") ?: return null
                val abs = resolveProjectPath(project, filePath) ?: return null
                relativePath(cwd, abs)
            }
            "DIRECTORY" -> {
                val dir = configuration.readOptionValue("directory") ?: return null
                val abs = resolveProjectPath(project, dir) ?: return null
                val rel = relativePath(cwd, abs)
                // Go treats a bare name as an import path, so local directories are prefixed. For
                // example, with cwd "cmd", directory "cmd/server" gives "./server", and "cmd"
                // itself gives ".".
                when {
                    rel.isEmpty() -> "."
                    rel.startsWith("../") -> rel
                    else -> "./$rel"
                }
            }
            else -> return null
        }
        return Launch(
            launch = commandLaunch("go", listOf("run", target), configuration.readOptionValue("parameters")),
            cwd = cwd,
            env = configuration.readEnvs()
        )
    }

    // Extra argument text is appended unquoted, so it is run through /bin/sh.
    private fun commandLaunch(command: String, args: List<String>, extra: String?): RunLaunch {
        val extraText = extra?.trim().orEmpty()
        if (extraText.isEmpty()) {
            return RunLaunch(executable = command, args = args)
        }
        // The command and args pass through ShellCommands.quoteArg, but the extra text stays raw,
        // so it may carry several arguments or shell syntax. For example, gradle with ["build"]
        // and "--info" gives the quoted words followed by " --info".
        val line = (listOf(command) + args).joinToString(" ", transform = ShellCommands::quoteArg) + " $extraText"
        return RunLaunch(mode = "shell", shell = "/bin/sh", command = line)
    }

    /**
     * The text is split on single spaces with no quote handling, so "-X 'a b'" becomes three
     * tokens. Null or blank input gives an empty list.
     */
    private fun parseArguments(s: String?): List<String> =
        s?.trim().orEmpty().split(' ').filter { it.isNotEmpty() }

    // Expands IntelliJ path macros; returns the path relative to the project root, or null if it lies outside.
    private fun resolveProjectPath(project: ProjectContext, s: String): String? {
        val home = System.getProperty("user.home")
        val expanded = s.trim()
            .replace("\$PROJECT_DIR\$", project.root.toString())
            .replace("\$USER_HOME\$", home)
        // Any leftover '$' means an unknown macro or variable, so such paths are rejected, as are
        // empty ones.
        if (expanded.contains('$') || expanded.isEmpty()) return null
        val path = Path.of(expanded).normalize()
        val root = project.root.normalize()
        // normalize removes ".." segments first. Relative paths and paths that end up outside the
        // root are rejected.
        if (!path.isAbsolute || !path.startsWith(root)) return null
        // The parts are joined with '/' whatever the OS separator is, and the root itself becomes
        // "".
        return root.relativize(path).joinToString("/")
    }

    /**
     * Works on '/'-separated project-relative strings in which "" is the root.
     */
    private fun relativePath(base: String, target: String): String = when {
        base.isEmpty() -> target
        target == base -> ""
        target.startsWith("$base/") -> target.removePrefix("$base/")
        else -> "../".repeat(base.count { it == '/' } + 1) + target
    }

    /**
     * Reads envs/env pairs and skips blank names. For duplicate names, toMap keeps the last value.
     */
    private fun Element.readEnvs(): Map<String, String> = childElements("envs")
        .flatMap { it.childElements("env") }
        .mapNotNull { e -> e.getAttribute("name").takeIf { it.isNotBlank() }?.let { it to e.getAttribute("value") } }
        .toMap()

    /**
     * Looks for a direct child tagged with the given name, not an option element with that name
     * attribute. A blank value counts as absent.
     */
    private fun Element.readOptionValue(name: String): String? {
        val element = childElements(name).firstOrNull() ?: return null
        return element.getAttribute("value").takeIf { it.isNotBlank() }
    }

    /**
     * Only direct element children are considered. Text and comment nodes are skipped.
     */
    private fun Element.childElements(tag: String): List<Element> = (0 until childNodes.length)
        .mapNotNull { childNodes.item(it) as? Element }
        .filter { it.tagName == tag }

    /**
     * Wraps the direct <option> children of one element. It is an inner class so it can use the
     * childElements extension.
     */
    private inner class RunOptions(element: Element) {
        private val options = element.childElements("option")

        fun optionValue(name: String): String? {
            val option = options.firstOrNull { it.getAttribute("name") == name } ?: return null
            // Unlike readOptionValue, a present but empty value is returned as "", and only a
            // missing attribute gives null.
            return if (option.hasAttribute("value")) option.getAttribute("value") else null
        }

        /**
         * Collects nested list/option values from every option with the given name, dropping blank
         * ones.
         */
        fun optionList(name: String): List<String> = options.filter { it.getAttribute("name") == name }
            .flatMap { it.childElements("list") }
            .flatMap { it.childElements("option") }
            .mapNotNull { it.getAttribute("value").takeIf { value -> value.isNotBlank() } }

        /**
         * Reads map/entry key-value pairs, skipping blank keys. A later duplicate key overwrites
         * an earlier one.
         */
        fun optionMap(name: String): Map<String, String> = options.filter { it.getAttribute("name") == name }
            .flatMap { it.childElements("map") }
            .flatMap { it.childElements("entry") }
            .mapNotNull { e -> e.getAttribute("key").takeIf { it.isNotBlank() }?.let { it to e.getAttribute("value") } }
            .toMap()
    }

    /**
     * cwd is the project-relative form produced by resolveProjectPath, with "" meaning the project
     * root.
     */
    private data class Launch(
        val launch: RunLaunch,
        val cwd: String,
        val env: Map<String, String>
    )

    companion object {
        /**
         * These are the only package-manager names npmLaunch accepts. Anything else falls back to
         * npm.
         */
        private val packageManagers = setOf("npm", "yarn", "pnpm", "bun")
    }
}
