package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse

/**
 * A chain of [RunInstrument]s executed one after another.
 *
 * Every step after the first is created with the previous step's run configuration.
 *
 * [runConfiguration] is the run configuration of the last step.
 */
class RunChain private constructor(
    private val steps: List<RunInstrument>,
) {

    /**
     * last() cannot throw, because create never builds a chain with no steps.
     */
    val runConfiguration: RunConfigurationRequest?
        get() = steps.last().runConfiguration

    fun readOutput(stream: String, text: String) {
        steps.forEach { it.readOutput(stream, text) }
    }

    fun onResponse(response: RunResponse) {
        steps.forEach { it.finish(response) }
    }

    suspend fun stop() {
        steps.forEach { it.stop() }
    }

    companion object {

        /**
         * Build a ready-to-run chain from the given session factories.
         *
         * @return the chain, or `null` if no step could be created.
         */
        fun create(
            factories: List<RunSessionFactory>,
            config: RunConfigurationResponse,
            response: RunResponse,
        ): RunChain? {
            val steps = mutableListOf<RunInstrument>()
            for (factory in factories) {
                // Chain to previous step if exists
                val previous = steps.lastOrNull()
                val newConfig = if (previous != null) {
                    // Only input is replaced; every other field comes from the shared config.
                    config.copy(definition = previous.runConfiguration ?: config.definition)
                } else {
                    config
                }
                val instrument = RunInstrument.start(factory, newConfig, response)
                // A factory whose start returns null is skipped, so the next step chains to the
                // last step actually created rather than the skipped one.
                if (instrument != null) {
                    steps.add(instrument)
                }
            }
            // Keeps an empty chain from ever being constructed.
            if (steps.isEmpty()) return null
            return RunChain(steps)
        }
    }
}
