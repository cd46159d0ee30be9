package app.runner

import dev.langchain4j.exception.LangChain4jException
import dev.langchain4j.exception.RetriableException
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** [available]: a model provider is chosen and switched on. */
data class AiSettings(val available: Boolean)

/** A model call that did not happen or failed; the code "AI_OFF" means AI is switched off. */
class AiFailure(val code: String, message: String, val retryable: Boolean) : RuntimeException(message)

/** The chat model behind the AI features; [readSettings] is asked on every call, so a switch takes effect at once. */
class AiProvider(
    private val model: ChatModel,
    private val readSettings: () -> AiSettings = { AiSettings(available = true) },
) {
    fun settings(): AiSettings = readSettings()

    /** Sends [request] on the IO dispatcher; [name] is the purpose (`runner-scan`, `runner-draft`, `runner-ask`). */
    suspend fun send(name: String, request: ChatRequest): ChatResponse = try {
        runInterruptible(Dispatchers.IO) { model.chat(request) }
    } catch (e: LangChain4jException) {
        throw AiFailure("AI_FAILED", "The model did not answer ($name): ${e.message}", e is RetriableException)
    }
}
