package app.runner

import com.altatix.client.response.RunConfigurationResponse

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-local run configuration store: records live in a [ConcurrentHashMap] and are gone when
 * the process ends.
 */
class InMemoryRunStore : RunStore {
    private val responses = ConcurrentHashMap<String, RunConfigurationResponse>()

    override fun list(root: String?): List<RunConfigurationResponse> =
        responses.values.filter { root == null || it.root == root }.sortedWith(RunStore.order)

    override fun find(id: String) = responses[id]

    override fun save(response: RunConfigurationResponse) {
        // A record with the same id is replaced.
        responses[response.id] = response
    }

    override fun delete(id: String) {
        // Removing an unknown id does nothing.
        responses.remove(id)
    }
}
