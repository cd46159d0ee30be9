/*
 * Checks run configuration requests and turns them into stored records, working directories and
 * process arguments. validateRequest applies the mode-specific launch rules, size limits and
 * relative-path checks, then returns a copy with its own unmodifiable collections. buildResponse
 * calls validateRequest, so every record it builds carries a checked definition.
 * validateGroupMembers reads stored records through the caller's lookup. Every rejection goes
 * through fail, which throws RunFailure with status 400.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.UUID

/**
 * The run configuration contract: validation of requests, group membership checks, and the
 * derivation of records, working directories and command lines from them.
 */
object RunConfigValidator {
    /**
     * A lowercase letter followed by at most 31 lowercase letters, digits or hyphens, so 1–32
     * characters: "node-18" matches, while "Node" and "9x" do not.
     */
    private val idPattern = Regex("""[a-z][a-z0-9-]{0,31}""")

    fun isGroup(request: RunConfigurationRequest) = request.launch.mode == "group"

    fun resolveWorkspaceRoot(workspace: Path): Path =
        try {
            // toRealPath follows symlinks and throws when the path is missing; the catch-all below
            // reports that case as a missing root.
            workspace.toRealPath().also {
                if (!Files.isDirectory(it)) fail("The workspace root is not a directory.")
            }
        } catch (e: RunFailure) {
            throw e
        } catch (_: Exception) {
            fail("The workspace root does not exist.")
        }

    fun validateRequest(request: RunConfigurationRequest): RunConfigurationRequest = with(request) {
        if (version != 1) fail("Unsupported run configuration version: $version.")
        if (name.isBlank() || name.length > 120) fail("Give the run a name of 1–120 characters.")
        // Only group mode reads this flag: a group must set none of the executable, args, shell or
        // command.
        val commandFree = launch.executable == null && launch.args.isEmpty() &&
            launch.shell == null && launch.command == null
        when (launch.mode) {
            "exec" -> if (launch.executable.isNullOrBlank() ||
                launch.shell != null || launch.command != null || launch.members.isNotEmpty()
            ) {
                fail("Direct mode needs an executable and arguments only.")
            }
            "shell" -> if (launch.shell.isNullOrBlank() || launch.command.isNullOrBlank() ||
                launch.executable != null || launch.args.isNotEmpty() || launch.members.isNotEmpty()
            ) {
                fail("Shell mode needs a shell and a command only.")
            }
            "group" -> {
                if (!commandFree) fail("A group starts other runners; it has no command of its own.")
                if (launch.members.isEmpty() || launch.members.size > 16) fail("A group needs 1–16 runners.")
                if (launch.members.distinct().size != launch.members.size) fail("A group lists each runner once.")
            }
            else -> fail("Choose exec, shell or group launch mode.")
        }
        // Every free-text field is gathered here so one pass can run the NUL check and the
        // total-length check.
        val all = listOfNotNull(launch.executable, launch.shell, launch.command, cwd, name, toolchain, framework) +
            launch.args + launch.members + env.keys + env.values
        if (all.any { '\u0000' in it }) fail("The run configuration is too large or contains a NUL character.")
        // The limits are 131072 characters summed over all gathered strings, 1024 arguments and
        // 256 environment entries; both checks share one message.
        if (all.sumOf { it.length.toLong() } > 128 * 1024 ||
            launch.args.size > 1024 || env.size > 256
        ) {
            fail("The run configuration is too large or contains a NUL character.")
        }
        if (env.keys.any { it.isEmpty() || '=' in it }) fail("An environment variable name is empty or contains '='.")
        if (toolchain != null && !toolchain.matches(idPattern)) fail("Not a toolchain's id.")
        if (framework != null && !framework.matches(idPattern)) fail("Not a framework's id.")
        envFile?.let {
            // Path.of can throw on malformed input, and runCatching turns that into null so the
            // same rejection covers it.
            val path = runCatching { Path.of(it) }.getOrNull()
            if (it.isBlank() || it.length > 256 || '\u0000' in it || path == null ||
                path.isAbsolute || path.normalize().startsWith("..")
            ) {
                fail("The variables file must be a path inside the working directory.")
            }
        }
        // Parsing comes before the blank test so a malformed path gets its own message.
        val dir = try {
            Path.of(cwd)
        } catch (_: Exception) {
            fail("Invalid working directory.")
        }
        if (cwd.isBlank() || dir.isAbsolute || dir.normalize().startsWith("..")) {
            fail("The working directory must be relative to the workspace.")
        }
        appUrl?.let {
            val uri = runCatching { URI(it) }.getOrNull()
            // Besides non-HTTP schemes, this rejects URLs with no parsable host and any
            // user:password part.
            if (uri == null || uri.scheme !in listOf("http", "https") || uri.host == null || uri.userInfo != null) {
                fail("The app URL must be an HTTP or HTTPS URL without credentials.")
            }
        }
        // The collections are copied into fresh unmodifiable wrappers, so later changes to the
        // caller's lists or map do not reach the validated request.
        copy(
            launch = launch.copy(
                args = Collections.unmodifiableList(launch.args.toList()),
                members = Collections.unmodifiableList(launch.members.toList()),
            ),
            env = Collections.unmodifiableMap(env.toMap()),
        )
    }

    /**
     * A group lists runners of its workspace, not itself, and not other groups.
     */
    fun validateGroupMembers(
        root: String,
        groupId: String?,
        request: RunConfigurationRequest,
        lookup: (String) -> RunConfigurationResponse?,
    ) {
        for (memberId in request.launch.members) {
            val member = lookup(memberId) ?: fail("A runner in this group no longer exists.")
            // groupId is the id of the group being edited, so this stops a group from listing
            // itself; isGroup on the stored member stops nesting.
            if (memberId == groupId || isGroup(member.definition)) fail("A group contains runners, not groups.")
            if (member.root != root) fail("A group's runners belong to the same folder as the group.")
        }
    }

    /**
     * An update keeps the previous id, createdAt and position and changes only updatedAt. A new
     * record gets a random UUID and now for both timestamps.
     */
    fun buildResponse(workspace: Path, request: RunConfigurationRequest, previous: RunConfigurationResponse?, now: Long) =
        RunConfigurationResponse(
            id = previous?.id ?: UUID.randomUUID().toString(),
            root = workspace.toString(),
            definition = validateRequest(request),
            createdAt = previous?.createdAt ?: now,
            updatedAt = now,
            position = previous?.position,
        )

    /**
     * Resolves the run's working directory through the file system and requires the result to be
     * a directory inside the run's workspace root.
     */
    fun resolveWorkingDirectory(response: RunConfigurationResponse): Path {
        val root = Path.of(response.root)
        val resolved = try {
            // Symlinks are resolved before the containment test, so a link in cwd that points
            // outside root fails the startsWith check below.
            root.resolve(response.definition.cwd).toRealPath()
        } catch (_: Exception) {
            fail("The run's working directory does not exist.")
        }
        if (!resolved.startsWith(root) || !Files.isDirectory(resolved)) {
            fail("The run's working directory must be inside its workspace.")
        }
        return resolved
    }

    /**
     * The argument vector a run starts: the executable with its arguments, or the shell running the
     * command with `-c`. A group has no command of its own.
     */
    fun commandLine(request: RunConfigurationRequest): List<String> =
        when (request.launch.mode) {
            "exec" -> listOf(request.launch.executable!!) + request.launch.args
            "shell" -> listOf(request.launch.shell!!, "-c", request.launch.command!!)
            else -> fail("A group has no command of its own.")
        }

    /**
     * The Nothing return type lets callers use fail after an elvis operator and as a branch of an
     * expression.
     */
    private fun fail(message: String): Nothing =
        throw RunFailure(400, message)
}
