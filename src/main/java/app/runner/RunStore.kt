package app.runner

import com.altatix.client.response.RunConfigurationResponse


/**
 * Workspace-scoped run-configuration persistence.
 */
interface RunStore : AutoCloseable {
    /**
     * A null root lists records of every workspace.
     */
    fun list(root: String?): List<RunConfigurationResponse>

    fun find(id: String): RunConfigurationResponse?

    fun save(response: RunConfigurationResponse)

    fun delete(id: String)

    override fun close() {}

    companion object {
        /**
         * Ascending position, with unpositioned records after positioned ones, ordered by
         * createdAt then id.
         */
        val order: Comparator<RunConfigurationResponse> = compareBy(
            { it.position == null },
            { it.position ?: 0 },
            { it.createdAt },
            { it.id },
        )
    }
}
