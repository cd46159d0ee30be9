/*
 * Lists the running Docker containers that belong to a project directory, but only when both
 * DOCKER_HOST and the active docker context point at a local endpoint. It gets the running
 * container IDs, inspects them all in one call, then keeps running containers whose compose
 * working directory, compose files or bind mounts resolve under the project's real path. Results
 * are sorted by name, then ID. A failed command reports Docker as unavailable, while no running
 * IDs or a non-array inspect reply report it as available with no containers.
 */
package app.runner

import com.altatix.runner.docker.DockerContainer
import com.altatix.runner.docker.DockerDiscovery
import java.net.URI
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

class DockerDiscoverer(
    private val dockerHost: String? = System.getenv("DOCKER_HOST"),
    private val commandRunner: suspend (List<String>) -> String? = { DockerCommandRunner.execute(it) },
) {
    suspend fun discover(path: Path): DockerDiscovery {
        // Only a daemon on this machine is queried.
        if (dockerHost != null && dockerHost.isNotBlank() && !isLocalEndpoint(dockerHost)) {
            return DockerDiscovery(available = false, containers = emptyList())
        }
        val endpoint = commandRunner(listOf("docker", "context", "inspect", "--format", "{{.Endpoints.docker.Host}}"))
        // The context endpoint is checked as well, so a remote current context is refused even
        // without DOCKER_HOST.
        if (endpoint == null || !isLocalEndpoint(endpoint.trim())) {
            return DockerDiscovery(available = false, containers = emptyList())
        }

        val ids = commandRunner(listOf("docker", "ps", "--quiet", "--no-trunc"))
            ?: return DockerDiscovery(available = false, containers = emptyList())
        // Only lines of 12 to 64 lowercase hex characters, not blank or stray lines, are passed on
        // as arguments.
        val containerIds = ids.lineSequence().filter { CONTAINER_ID_PATTERN.matches(it) }.toList()
        if (containerIds.isEmpty()) {
            return DockerDiscovery(available = true, containers = emptyList())
        }

        val inspectOutput = commandRunner(listOf("docker", "inspect") + containerIds)
            ?: return DockerDiscovery(available = false, containers = emptyList())
        val inspected = try {
            JSON_MAPPER.readTree(inspectOutput)
        } catch (_: Exception) {
            throw RunFailure(503, "Docker returned container details that could not be read.")
        }
        // toRealPath resolves symlinks so that prefix checks compare canonical paths, and it
        // throws if the project path does not exist.
        val projectPath = path.toRealPath()
        if (!inspected.isArray) return DockerDiscovery(available = true, containers = emptyList())

        // A container must report State.Running as a JSON boolean true, and a missing Id, Name or
        // Image drops it, while the compose service may be null.
        val containers = inspected
            .filter { container ->
                container.path("State").path("Running").let { it.isBoolean && it.asBoolean() } &&
                    isInProject(container, projectPath)
            }
            .mapNotNull { container ->
                val id = container.path("Id").textOrNull() ?: return@mapNotNull null
                // Inspect names carry a leading slash, so /web becomes web.
                val name = container.path("Name").textOrNull()?.removePrefix("/") ?: return@mapNotNull null
                val image = container.path("Config").path("Image").textOrNull() ?: return@mapNotNull null
                val service = container.path("Config").path("Labels").path("com.docker.compose.service").textOrNull()
                DockerContainer(id, name, image, service)
            }
            .filter { CONTAINER_ID_PATTERN.matches(it.id) }
            .sortedWith(compareBy(DockerContainer::name, DockerContainer::id))

        return DockerDiscovery(available = true, containers = containers)
    }

    // A container belongs to the project through its compose working directory, its compose files or a bind mount.
    private fun isInProject(container: JsonNode, projectPath: Path): Boolean {
        val labels = container.path("Config").path("Labels")
        labels.path("com.docker.compose.project.working_dir").textOrNull()?.let { workingDirectory ->
            if (workingDirectory.isUnderPath(projectPath)) return true
        }
        labels.path("com.docker.compose.project.config_files").textOrNull()?.let { configFiles ->
            if (configFiles.split(',').any { configFile -> configFile.trim().isUnderPath(projectPath) }) return true
        }
        val mounts = container.path("Mounts")
        if (!mounts.isArray) return false
        return mounts.any { mount ->
            mount.path("Type").textOrNull() == "bind" &&
                mount.path("Source").textOrNull()?.isUnderPath(projectPath) == true
        }
    }

    // Only string nodes give text, and missing, null or numeric nodes give null.
    private fun JsonNode.textOrNull(): String? = takeIf { it.isString }?.asString()

    private fun String.isUnderPath(projectPath: Path): Boolean {
        if (isBlank()) return false
        // Path.startsWith compares whole name elements, so /proj2 is not under /proj, and a path
        // that cannot be resolved counts as outside.
        return runCatching { Path.of(this).toRealPath().startsWith(projectPath) }.getOrDefault(false)
    }

    // Accepts local sockets, named pipes and tcp/http(s) endpoints on a loopback host.
    private fun isLocalEndpoint(endpoint: String): Boolean {
        if (endpoint.startsWith("unix://") || endpoint.startsWith("npipe://")) return true
        val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
        val scheme = uri.scheme ?: return false
        if (scheme !in setOf("tcp", "http", "https")) return false
        val host = uri.host
        return host == "localhost" || host == "::1" || host == "[::1]" ||
            host != null && host.matches(Regex("127(?:\\.\\d{1,3}){3}"))
    }

    private companion object {
        /**
         * This pattern checks both the ps output and each inspected Id.
         */
        val CONTAINER_ID_PATTERN = Regex("[a-f0-9]{12,64}")
        val JSON_MAPPER: JsonMapper = JsonMapper.builder().build()
    }
}
