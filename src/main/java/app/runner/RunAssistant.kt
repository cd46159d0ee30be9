package app.runner

import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunAnswerResponse
import com.altatix.client.response.RunSuggestionResponse

/**
 * Turns requests about a project into run configurations, answers questions with a
 * configuration, and suggests changes to existing configurations.
 */
interface RunAssistant {
    suspend fun suggest(
        project: ProjectContext,
        configurations: List<RunConfigurationRequest>,
    ): List<RunSuggestionResponse>

    suspend fun configure(
        project: ProjectContext,
        request: String,
        mentions: List<String>,
    ): RunConfigurationRequest

    /**
     * The default reuses configure, passing the question as the request text and the mentions
     * unchanged. Implementations may override it.
     */
    suspend fun ask(project: ProjectContext, request: RunAskRequest): RunAnswerResponse {
        val answer = ""
        val configuration = configure(project, request.question, request.mentions)
        return RunAnswerResponse(answer, configuration)
    }
}
