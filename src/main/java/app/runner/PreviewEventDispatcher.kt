/*
 * Connects a client's Swift Preview session to the driver. inspect resolves the current project on
 * every call and, without one, answers with a not-ready response. attach hands over the provider
 * function itself, so the driver can resolve the project when it needs to. dispatch parses raw
 * JSON event bytes and turns each event into one call on a RunEventWriter, such as the one attach
 * returns.
 */
package app.runner

import com.altatix.client.Json
import com.altatix.client.response.SwiftPreviewInspectResponse
import com.altatix.runner.preview.SwiftPreviewAttach
import com.altatix.runner.preview.SwiftPreviewEvent
import com.altatix.runner.preview.XcodeSwiftPreviewDriver
import java.net.URI
import java.net.URLDecoder
import tools.jackson.databind.JsonNode

/** Routes Swift Preview inspect, attach and event traffic to the driver, asking the
 *  workspace provider for the current project on each inspect request. */
class PreviewEventDispatcher(
    private val workspaceProvider: suspend () -> ProjectContext?,
    private val driver: XcodeSwiftPreviewDriver,
) {
    suspend fun inspect(path: String, previewsOnly: Boolean): SwiftPreviewInspectResponse {
        // With no project, the driver is never called, and the response has empty lists and a null
        // scheme and device.
        val ctx = workspaceProvider() ?: return SwiftPreviewInspectResponse(
            ready = false,
            reason = "Open a workspace folder to preview SwiftUI views.",
            schemes = emptyList(), previews = emptyList(), scheme = null,
            devices = emptyList(), device = null,
        )
        return driver.inspect(path, ctx, previewsOnly)
    }

    suspend fun attach(
        attach: SwiftPreviewAttach,
        onEvent: suspend (SwiftPreviewEvent) -> Unit,
    ): RunEventWriter = driver.attach(attach, workspaceProvider, onEvent)

    /** Decodes one preview-event payload and dispatches it to the writer; malformed
     *  payloads and dispatch failures are ignored. */
    suspend fun dispatch(writer: RunEventWriter, payload: ByteArray) {
        val root = runCatching { Json.mapper.readTree(payload) }.getOrNull() ?: return
        // Exceptions thrown by writer calls are swallowed too, so one failing event does not reach
        // the caller.
        runCatching { dispatchNode(root, writer) }
    }

    private suspend fun dispatchNode(root: JsonNode, writer: RunEventWriter) {
        // Payloads with a missing or unrecognised type do nothing.
        val type = root.get("type")?.asString() ?: return
        when (type) {
            "pointer" -> {
                val kind = root.get("kind")?.asString() ?: "move"
                writer.sendPointer(kind, root.number("x"), root.number("y"))
            }
            "key" -> {
                val key = root.get("key")?.asString() ?: return
                // Keys must be 1 to 32 characters long; a missing "down" counts as a press.
                if (key.isNotEmpty() && key.length <= 32) writer.sendKey(root.get("down")?.asBoolean() ?: true, key)
            }
            "text" -> {
                val s = root.get("text")?.asString() ?: return
                // Text that is empty or longer than 10000 characters is dropped.
                if (s.isNotEmpty() && s.length <= 10000) writer.sendMessage(s)
            }
            "wheel" -> writer.sendWheel(root.number("x"), root.number("y"), root.number("dx"), root.number("dy"))
            "reload" -> writer.reload()
            "navigate" -> {
                val url = root.get("url")?.asString() ?: ""
                if (url.startsWith("preview://configure")) {
                    val query = parseQuery(url)
                    val index = query["index"]?.toIntOrNull() ?: 0
                    val line = query["line"]?.toIntOrNull() ?: 0
                    val kind = query["kind"]?.takeIf { it == "provider" || it == "macro" } ?: "macro"
                    val title = query["title"] ?: ""
                    val appearance = query["appearance"]?.takeIf { it == "dark" || it == "light" } ?: "light"
                    writer.configure(index, line, kind, title, appearance)
                }
            }
        }
    }

    private fun parseQuery(url: String): Map<String, String> {
        // An unparsable URL or one without a query yields an empty map, so every configure field
        // takes its default.
        val q = runCatching { URI(url).rawQuery }.getOrNull() ?: return emptyMap()
        // Pairs with no '=' or an empty name are skipped, and a repeated name keeps its last
        // value, so "a=1&=x&b&a=2" gives {a=2}.
        return q.split('&').mapNotNull { pair ->
            val eq = pair.indexOf('='); if (eq <= 0) null
            else URLDecoder.decode(pair.substring(0, eq), Charsets.UTF_8) to
                URLDecoder.decode(pair.substring(eq + 1), Charsets.UTF_8)
        }.toMap()
    }

    /**
     * A missing field reads as 0.0.
     */
    private fun JsonNode.number(name: String): Double = get(name)?.asDouble() ?: 0.0
}
