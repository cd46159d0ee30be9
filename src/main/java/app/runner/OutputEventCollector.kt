/*
 * Serves as the flow sink: each emitted response is unpacked into events, passed to the chain in
 * arrival order.
 */
package app.runner

import com.altatix.client.response.RunOutputResponse

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every non-empty output event of a run to its target.
 */
internal class OutputEventCollector(private val target: RunChain) :
    FlowCollector<RunOutputResponse> {
    suspend fun appendEvents(response: RunOutputResponse) {
        for (event in response.events) {
            if (event.text.isNotEmpty()) {
                // An exception here skips the remaining events and ends collection.
                target.readOutput(event.stream, event.text)
            }
        }
    }

    override suspend fun emit(value: RunOutputResponse) {
        appendEvents(value)
    }
}
