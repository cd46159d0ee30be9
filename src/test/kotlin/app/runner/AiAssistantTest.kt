/*
 * Checks the AI jobs of `RunManager`: scanning a folder for new runners, drafting one runner from
 * a request, and answering a question with an optional proposed runner. Each test builds a small
 * workspace in a temp folder. It runs a job inside `withManager`, which opens a manager over a
 * second temp folder with the model wrapped in `AiRunAssistant` and `AiProvider`, and closes it
 * afterward. The models either reply with fixed text, a tool call only, or `StandInChatModel`. The
 * tests fix how replies are parsed, which runners are rejected, and the codes and messages for
 * missing, switched-off or unreadable models.
 */
package app.runner

import app.runner.stubs.StandInChatModel
import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunAskTurn
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunSuggestionResponse
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AiAssistantTest {
    /**
     * `dir` holds the workspace files, and `data` is the manager's own store, kept apart so the
     * store never appears in the workspace.
     */
    @TempDir lateinit var dir: Path
    @TempDir lateinit var data: Path

    /**
     * The same list is passed as the workspace's file list, and it is zipped in order with the
     * texts in `workspace()`.
     */
    private val files = listOf("Makefile", "README.md", "scripts/dev.sh", "web/package.json", "api/build.gradle")

    /** The workspace's real path, with a Makefile, a README naming commands, a web app and an api folder. */
    private fun workspace(): Path {
        val texts = listOf(
            "serve:\n\tpython3 -m http.server\n",
            "Start it:\n\n    $ make serve\n    $ ./scripts/dev.sh --watch\n    $ npm test\n",
            "#!/bin/sh\n",
            """{"scripts": {"dev": "vite", "build": "vite build"}}""",
            "plugins { id 'application' }\n",
        )
        // Parent folders are created first because "scripts/dev.sh", "web/package.json" and
        // "api/build.gradle" sit in subfolders.
        files.zip(texts).forEach { (path, text) -> dir.resolve(path).apply { parent.createDirectories() }.writeText(text) }
        return dir.toRealPath()
    }

    /**
     * The first argument becomes the executable and the rest its arguments, so `exec("npm",
     * "test")` is `RunLaunch("npm", ["test"])`.
     */
    private fun exec(vararg argv: String) = RunLaunch(executable = argv[0], args = argv.drop(1))

    /** A model that answers [reply] to anything; null answers with a tool call only (no text). */
    private fun model(reply: String?, seen: MutableList<String>? = null) = object : ChatModel {
        override fun doChat(request: ChatRequest): ChatResponse {
            // When `seen` is given, it records the text of the last user message of each request.
            seen?.add(UserMessage.findLast(request.messages()).get().singleText())
            val message = if (reply != null) AiMessage.from(reply)
            else AiMessage.from(ToolExecutionRequest.builder().name("t").arguments("{}").build())
            return ChatResponse.builder().aiMessage(message).build()
        }
    }

    private fun <T> withManager(model: ChatModel?, on: Boolean = true, block: suspend RunManager.() -> T): T {
        // A null model gives a manager with no assistant; the settings lambda makes `on` the
        // switch that the AI_OFF check reads.
        val manager = RunManager.create(data, model = model?.let { AiRunAssistant(AiProvider(it) { AiSettings(on) }) })
        return try {
            runBlocking { manager.block() }
        } finally {
            manager.close()
        }
    }

    private suspend fun fails(code: Int, message: String, block: suspend () -> Unit) {
        val failure = assertFailsWith<RunFailure> { block() }
        // Code and message are compared as one pair, so a failure shows both values at once.
        assertEquals(code to message, failure.code to failure.message)
    }

    @Test
    fun `a scan adds the model's new runners after the engine's and suggestOptions keeps them`() {
        val root = workspace()
        withManager(StandInChatModel()) {
            saveConfiguration(root, RunConfigurationRequest("tests", exec("npm", "test")))
            // This README is written after `engine` is computed and is named in the scan's file
            // list, yet no runner from it is expected.
            dir.resolve("node_modules/pad").createDirectories().resolve("README.md").writeText("$ ./pad.sh\n")
            val engine = suggestOptions(root, files)
            assertTrue(engine.any { it.definition.launch == exec("make", "serve") })
            val found = suggestTasks(root, files + "node_modules/pad/README.md")
            // The only expected new runner is the README's dev.sh line: "make serve" already comes
            // from the engine and "npm test" is saved; the name is prefixed with the workspace
            // folder name.
            val readme = RunSuggestionResponse(
                "ai", "AI", "", "README.md ./scripts/dev.sh --watch",
                RunConfigurationRequest("${root.fileName}: ./scripts/dev.sh --watch", exec("./scripts/dev.sh", "--watch"), toolchain = "ai"),
            )
            assertEquals(engine + readme, found)
            // A later `suggestOptions` returns the scan's result unchanged, so scanned runners are
            // kept by the manager.
            assertEquals(found, suggestOptions(root, files))
        }
    }

    @Test
    fun `a draft turns a request and the mentioned files into one runner`() {
        val root = workspace()
        withManager(StandInChatModel()) {
            assertEquals(
                RunConfigurationRequest("web: dev", exec("npm", "run", "dev"), cwd = "web", toolchain = "ai"),
                buildRequest(root, files, "the web dev server", listOf("web/package.json")),
            )
        }
    }

    @Test
    fun `an answer carries the runner it proposes, asked with the form, field and earlier turns`() {
        val root = workspace()
        val prompts = mutableListOf<String>()
        val standIn = StandInChatModel()
        // Delegates to `StandInChatModel` and records the prompt after each reply.
        val recording = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse =
                standIn.doChat(request).also { prompts += UserMessage.findLast(request.messages()).get().singleText() }
        }
        withManager(recording) {
            val request = RunAskRequest(
                "How do I start the web app?",
                form = RunConfigurationRequest("web", exec("npm"), env = mapOf("PORT" to "3000")),
                field = "cwd",
                history = listOf(RunAskTurn("Which folder holds the app?", "The web folder.")),
            )
            assertEquals(
                RunAnswerResponse(
                    "Use npm run dev in web.",
                    RunConfigurationRequest("web: dev", exec("npm", "run", "dev"), "web", mapOf("PORT" to "3000"), toolchain = "ai"),
                ),
                askQuestion(root, files, request),
            )
        }
        // The prompt must end with the form's fields, the focused field, the earlier turns in
        // order and then the question.
        assertTrue(
            prompts.single().endsWith(
                "- command: npm\n- working directory: .\n- environment: PORT=3000\n- app address: (none)\n" +
                    "The developer is in the working directory field.\n\nDeveloper: Which folder holds the app?\n" +
                    "You: The web folder.\n\nDeveloper: How do I start the web app?",
            ),
            prompts.single(),
        )
    }

    @Test
    fun `each job needs a model, and a model switched off fails them all with AI_OFF`() {
        val root = workspace()
        val ask = RunAskRequest("How do I start it?")
        // Without a model, each job fails with 503 and its own message.
        withManager(null) {
            fails(503, "No model is set up to look through this folder.") { suggestTasks(root, files) }
            fails(503, "No model is set up to draft a runner.") { buildRequest(root, files, "the server", emptyList()) }
            fails(503, "No model is set up to answer.") { askQuestion(root, files, ask) }
        }
        withManager(StandInChatModel(), on = false) {
            // With the model switched off, every job fails with code AI_OFF instead.
            for (job in listOf<suspend () -> Unit>(
                { suggestTasks(root, files) }, { buildRequest(root, files, "the server", emptyList()) },
                { askQuestion(root, files, ask) },
            )) assertEquals("AI_OFF", assertFailsWith<AiFailure> { job() }.code)
        }
    }

    @Test
    fun `a scan keeps each valid new runner of the reply's array and drops the rest one by one`() {
        val root = workspace()
        // Each entry tests one rule: empty command, cwd outside the root, a missing folder, a file
        // as cwd, a repeat of "api" once "./api" is normalised, a saved runner and an engine
        // runner; only "api" and "list" pass.
        val reply = """Found these: [
            {"name": "api", "command": ["./gradlew", "run"], "cwd": "./api", "env": {"PORT": 8080}, "reason": "build.gradle\n  has  run ${"x".repeat(200)}"},
            {"name": "empty", "command": []},
            {"name": "outside", "command": ["ls"], "cwd": "../elsewhere"},
            {"name": "missing", "command": ["ls"], "cwd": "docs"},
            {"name": "a file", "command": ["ls"], "cwd": "Makefile"},
            {"name": "again", "command": ["./gradlew", "run"], "cwd": "api"},
            {"name": "saved", "command": ["npm", "test"], "cwd": "."},
            {"name": "make", "command": ["make", "serve"]},
            {"name": "list", "command": ["ls", "-l"]}
        ] That is all."""
        withManager(model(reply)) {
            saveConfiguration(root, RunConfigurationRequest("tests", exec("npm", "test")))
            // The number 8080 is expected back as the string "8080", and "./api" as "api".
            val api = RunConfigurationRequest("api", exec("./gradlew", "run"), "api", mapOf("PORT" to "8080"), toolchain = "ai")
            assertEquals(
                listOf(
                    RunSuggestionResponse("ai", "AI", "", "build.gradle has run ${"x".repeat(200)}".take(160), api),
                    RunSuggestionResponse("ai", "AI", "", "Suggested by the model", RunConfigurationRequest("list", exec("ls", "-l"), toolchain = "ai")),
                ),
                suggestTasks(root, files).filter { it.toolchainId == "ai" },
            )
        }
    }

    @Test
    fun `a scan reads only a JSON array and keeps 24 runners of it`() {
        val root = workspace()
        // Thirty valid entries produce 24 runners, and an empty array after some prose produces
        // none.
        val many = (1..30).joinToString(",", "[", "]") { """{"name": "t$it", "command": ["echo", "$it"]}""" }
        for ((reply, count) in listOf(many to 24, "Nothing new: []" to 0)) withManager(model(reply)) {
            assertEquals(count, suggestTasks(root, files).count { it.toolchainId == "ai" })
        }
        // Prose with no array, brackets in the wrong order, and a tool-call-only reply (null) each
        // give 502.
        for (reply in listOf("No runners here.", "] [", null)) withManager(model(reply)) {
            fails(502, "The model's answer could not be read as a list of runners. Try again.") { suggestTasks(root, files) }
        }
    }

    @Test
    fun `a draft takes the object inside fenced text, and refuses an empty, long or unreadable one`() {
        val root = workspace()
        // The object is taken from inside a json code fence surrounded by prose.
        val fenced = "Here it is:\n```json\n{\"name\": \"api: run\", \"command\": [\"./gradlew\", \"run\"], \"cwd\": \"api\"}\n```\n"
        withManager(model(fenced)) {
            assertEquals(
                RunConfigurationRequest("api: run", exec("./gradlew", "run"), "api", toolchain = "ai"),
                buildRequest(root, files, "the api", emptyList()),
            )
            fails(400, "Say what you want to run.") { buildRequest(root, files, " \n ", emptyList()) }
            // 3990 spaces plus the 11 characters of "the api app" make 4001 characters, which is
            // refused even though the trimmed text is short.
            fails(400, "Say it in fewer than 4000 characters.") { buildRequest(root, files, " ".repeat(3990) + "the api app", emptyList()) }
        }
        // Prose, a tool-call-only reply, an empty command and a missing cwd folder each give 502.
        val unreadable = listOf("Run ./gradlew run in api.", null, """{"name": "x", "command": []}""", """{"name": "x", "command": ["ls"], "cwd": "docs"}""")
        for (reply in unreadable) withManager(model(reply)) {
            fails(502, "The model's answer was not a runner. Try describing it another way.") { buildRequest(root, files, "the api", emptyList()) }
        }
    }

    @Test
    fun `an answer cuts its runner from the text and proposes only a valid one with a command`() {
        val root = workspace()
        val api = RunConfigurationRequest("api", exec("./gradlew", "run"), "api", toolchain = "ai")
        val runner = """{"name": "api", "command": ["./gradlew", "run"], "cwd": "api"}"""
        // A valid object is cut out and the text before it kept; a fence-only reply gets a default
        // text; JSON without a command stays as text; an invalid runner in a fence is removed but
        // not proposed.
        val cases = listOf(
            "Try this: $runner and save it." to RunAnswerResponse("Try this:", api),
            "```json\n$runner\n```" to RunAnswerResponse("Here is a runner for it.", api),
            "Set {\"PORT\": \"8080\"} in the environment." to RunAnswerResponse("Set {\"PORT\": \"8080\"} in the environment.", null),
            "Start it from the top.\n```json\n{\"name\": \"x\", \"command\": []}\n```" to RunAnswerResponse("Start it from the top.", null),
        )
        for ((reply, expected) in cases + (null to RunAnswerResponse("I could not answer that.", null))) withManager(model(reply)) {
            assertEquals(expected, askQuestion(root, files, RunAskRequest("How do I run the api?")))
        }
        // A blank question is refused with 400.
        withManager(model("unused")) { fails(400, "Ask something.") { askQuestion(root, files, RunAskRequest("  ")) } }
    }
}
