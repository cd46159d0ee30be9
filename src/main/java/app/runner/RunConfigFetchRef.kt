/*
 * Exposes the store's nullable lookup of a run configuration by id.
 */
package app.runner

import com.altatix.client.response.RunConfigurationResponse

internal class RunConfigFetchRef(private val store: RunStore) {
    fun fetchConfig(id: String): RunConfigurationResponse? = store.find(id)
}
