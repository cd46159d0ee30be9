// Stand-in for a hosted chat language model (the langchain4j ChatModel that AiProvider wraps), which cannot be
// reached here; compiled with the tests only. Its reply is computed from the request: the runners the summary's
// build files and README commands show, filtered or chosen by the job's tail.
package app.runner.stubs

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason

/**
 * Answers a chat request without any hosted model: it reads only the first system message and the
 * last user message, picks a reply form by how the system text begins, and builds that reply from
 * runners found in the build-file sections of the user text, so the same request always gets the
 * same answer.
 */
class StandInChatModel : ChatModel {
    override fun doChat(request: ChatRequest): ChatResponse {
        val system = SystemMessage.findFirst(request.messages()).map { it.text() }.orElse("")
        val user = UserMessage.findLast(request.messages()).map { it.singleText() }.orElse("")
        // Unlike a hosted model, every reply here has finish reason STOP and sets no token usage,
        // and the request's parameters, such as temperature or tools, are ignored.
        return ChatResponse.builder().aiMessage(AiMessage.from(reply(system, user.lines())))
            .finishReason(FinishReason.STOP).build()
    }

    private class Runner(val name: String, val command: List<String>, val cwd: String, val reason: String) {
        val words = words("$name ${command.joinToString(" ")} $cwd")

        fun json(env: Map<String, String> = emptyMap()): String = Json.write(
            linkedMapOf("name" to name, "command" to command, "cwd" to cwd, "reason" to reason)
                .apply { if (env.isNotEmpty()) put("env", env) },
        )
    }

    private fun reply(system: String, lines: List<String>): String {
        val runners = sections(lines).flatMap { (path, body) -> runnersIn(path, body, projectName(lines)) }
            .distinctBy { it.cwd to it.command }
        return when {
            system.startsWith("You find the ways") -> {
                val found = lines.dropWhile { !it.startsWith("Already found") }.mapNotNull(ALREADY::matchEntire)
                    .map { it.groupValues[2] to it.groupValues[1] }.toSet()
                runners.filterNot { (it.cwd to it.command.joinToString(" ")) in found }
                    .joinToString(",\n", "[\n", "\n]") { it.json() }
            }
            system.startsWith("You write the command") -> {
                val wanted = lines.lastOrNull { it.startsWith(WANTS) }?.removePrefix(WANTS).orEmpty()
                best(runners, wanted)?.json() ?: "I found nothing in this project that runs \"$wanted\"."
            }
            system.startsWith("You help a developer write a runner") -> {
                val question = lines.lastOrNull { it.startsWith("Developer: ") }?.removePrefix("Developer: ").orEmpty()
                val runner = best(runners, question) ?: return "I found nothing in this project for that."
                // Keep the form's environment, as the prompt asks for values the developer did not change.
                val env = lines.firstOrNull { it.startsWith("- environment: ") }?.removePrefix("- environment: ")
                    ?.takeIf { it != "(none)" }?.split(", ")
                    ?.associate { it.substringBefore('=') to it.substringAfter('=') }.orEmpty()
                "Use ${runner.command.joinToString(" ")} in ${runner.cwd}.\n```json\n${runner.json(env)}\n```"
            }
            else -> "I cannot tell what is asked of me."
        }
    }

    private fun best(runners: List<Runner>, text: String): Runner? {
        val asked = words(text)
        return runners.map { it to it.words.count(asked::contains) }.filter { it.second > 0 }
            .maxByOrNull { it.second }?.first
    }

    /** `--- path ---` sections, each up to the next header or tail marker. */
    private fun sections(lines: List<String>): List<Pair<String, List<String>>> {
        val out = mutableListOf<Pair<String, MutableList<String>>>()
        var current: MutableList<String>? = null
        for (line in lines) {
            val header = HEADER.matchEntire(line)
            when {
                header != null -> current = mutableListOf<String>().also { out += header.groupValues[1] to it }
                line.startsWith("--- ") || TAIL_MARKERS.any(line::startsWith) -> current = null
                else -> current?.add(line)
            }
        }
        return out
    }

    private fun runnersIn(path: String, body: List<String>, project: String): List<Runner> {
        val dir = path.substringBeforeLast('/', "")
        val tasks: List<Pair<String, List<String>>> = when (path.substringAfterLast('/')) {
            "package.json" -> SCRIPTS.find(body.joinToString("\n"))?.groupValues?.get(1)?.let { block ->
                KEY.findAll(block).map { it.groupValues[1] }.map { it to listOf("npm", "run", it) }.toList()
            }.orEmpty()
            "Makefile" -> body.mapNotNull { TARGET.find(it)?.groupValues?.get(1) }.map { it to listOf("make", it) }
            "Cargo.toml" -> listOf("run" to listOf("cargo", "run"))
            "go.mod" -> listOf("run" to listOf("go", "run", "."))
            "manage.py" -> listOf("runserver" to listOf("python", "manage.py", "runserver"))
            "README.md" -> body.map(String::trim).filter { it.startsWith("$ ") }
                .map { it.removePrefix("$ ").trim() }.filter(String::isNotEmpty).map { it to it.split(Regex(" +")) }
            else -> emptyList()
        }
        val label = dir.substringAfterLast('/').ifEmpty { project }
        return tasks.map { (task, argv) -> Runner("$label: $task", argv, dir.ifEmpty { "." }, "$path $task") }
    }

    private fun projectName(lines: List<String>): String =
        lines.firstOrNull { it.startsWith("Project folder: ") }?.substringAfterLast('/').orEmpty().ifEmpty { "project" }

    private companion object {
        const val WANTS = "The developer wants to run: "
        val HEADER = Regex("--- (.+) ---")
        val TAIL_MARKERS = listOf(
            "Already found (", WANTS, "The runner form now:", "The developer pointed at these:",
            "Build files not shown here", "Files in ",
        )
        val ALREADY = Regex("- (.*)  \\(in (.*)\\)")
        val SCRIPTS = Regex("\"scripts\"\\s*:\\s*\\{([^}]*)}")
        val KEY = Regex("\"([^\"]+)\"\\s*:")
        val TARGET = Regex("^([A-Za-z0-9_-]+):(?!=)")

        fun words(text: String): Set<String> = text.lowercase().split(Regex("[^a-z0-9]+")).filter(String::isNotEmpty).toSet()
    }
}
