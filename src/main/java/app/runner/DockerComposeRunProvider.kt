package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.toolchain.RunSuggestion
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Runs a Docker Compose file with `docker compose up`.
 *
 * One suggestion covers the whole stack, and for a file that defines more than one service a
 * suggestion per service (up to twelve) sits beside it.
 */
class DockerComposeRunProvider : RunProvider {

    override val id = "docker"
    override val label = "Docker Compose"

    override val configFiles = setOf("compose.yaml", "compose.yml", "docker-compose.yaml", "docker-compose.yml")

    override fun suggestRuns(file: String, projectFiles: ProjectContext): List<RunSuggestion> {
        val text = projectFiles.readText(file) ?: return emptyList()
        // Malformed YAML, a missing `services` key or a `services` value that is not a mapping all
        // yield no suggestions rather than an error.
        val services = runCatching { yamlMapper.readTree(text) }.getOrNull()?.get("services")
            ?.takeIf { it.isObject } ?: return emptyList()

        val directory = ProjectContext.parentDir(file)
        val compose = file.substringAfterLast('/')
        // A compose file with an empty directory part is named after the project instead.
        val project = directory.substringAfterLast('/').ifEmpty { projectFiles.projectName() }
        val names = services.propertyNames().toList()

        // With services db, api, web, cache and worker the description reads "Docker Compose: 5
        // services (db, api, web, cache, …)".
        val stack = RunSuggestion(
            definition = RunConfigurationRequest(
                name = "$project: compose up",
                launch = composeUpLaunch(compose),
                cwd = ProjectContext.workingDir(directory),
                toolchain = id,
            ),
            reason = "Docker Compose: ${names.size} service${if (names.size == 1) "" else "s"}" +
                " (${names.take(4).joinToString()}${if (names.size > 4) ", …" else ""})",
        )

        // A single service is already covered by the stack suggestion. Only the first twelve get
        // their own entry, and each name is cut to 120 characters.
        val perService = if (names.size < 2) emptyList() else names.take(12).map { name ->
            val service = services[name]
            val image = service?.get("image")?.takeIf { it.isString }?.asString()
            RunSuggestion(
                definition = RunConfigurationRequest(
                    name = "$project: $name".take(120),
                    launch = composeUpLaunch(compose, name),
                    cwd = ProjectContext.workingDir(directory),
                    appUrl = firstLocalUrl(service),
                    toolchain = id,
                ),
                reason = image?.let { "Docker Compose service, image $it" } ?: "Docker Compose service, built here",
            )
        }
        return listOf(stack) + perService
    }

    /**
     * The first port this service publishes to localhost, as a clickable URL.
     * `HOST:8080:80` puts the container on 80 and sends the browser to 8080 on the host — the one
     * the developer clicks is the host port, the one after the IP.
     */
    private fun firstLocalUrl(service: JsonNode?): String? {
        // Services without a `ports` list get no URL.
        val ports = service?.get("ports")?.takeIf { it.isArray } ?: return null
        for (port in ports) {
            val published = if (port.isObject) {
                // Long syntax: { target: 80, published: 8080 }. Ranges like "8080-8090" have no single URL.
                port["published"]?.takeIf { it.isString || it.isNumber }?.asString()
            } else {
                // Short syntax: "8080:80" or "127.0.0.1:8080:80".
                portPattern.find(port.takeIf { it.isString || it.isNumber }?.asString() ?: continue)?.groupValues?.get(1)
            }
            val number = published?.toIntOrNull() ?: continue
            // A backing-service port is passed over so that a later port of the same service can
            // still become the URL.
            if (number in servicePorts) continue
            return "http://localhost:$number"
        }
        return null
    }

    /**
     * With no services given, the stack comes up whole. With one, `up` is followed by that name,
     * as in `docker compose -f compose.yaml up web`.
     */
    private fun composeUpLaunch(compose: String, vararg services: String) = RunLaunch(
        executable = "docker",
        args = listOf("compose", "-f", compose, "up") + services,
    )

    private companion object {
        private val yamlMapper: YAMLMapper = YAMLMapper.builder().build()

        // "8080:80", "127.0.0.1:8080:80" or "8080:80/tcp"; the first group is the host port.
        private val portPattern = Regex("""(?:[\d.]+:)?(\d+):\d+(?:/\w+)?$""")

        // Published ports of common backing services (databases, caches, brokers). Opening one of
        // these in a browser loads nothing, so they never become the app URL.
        private val servicePorts = setOf(5432, 3306, 6379, 27017, 5672, 9092, 11211)
    }
}
