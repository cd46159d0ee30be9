package app.runner

import com.altatix.client.Json
import com.altatix.runner.preview.PreviewWindowMeta
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local loopback server that accepts the preview companion's connection. The first line of a
 * connection must be exactly `HELLO <token>` within three seconds, otherwise the connection is
 * closed. An authenticated connection replaces the previous one, and its messages are read by
 * [readMessages]: `META`/`READY`/`ERROR` lines update [meta], `FRAME` payloads are emitted on
 * [frameFlow]. [sendJson] writes newline-terminated JSON to the current connection under a [Mutex].
 *
 * [close] closes the current connection and the listening socket, which ends the accept loop, and
 * cancels the server's coroutines.
 */
class PreviewServer : AutoCloseable {
    private val serverSocket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int = serverSocket.localPort
    val token: String = Token.generate()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val ready = CompletableDeferred<Unit>()
    private val writeLock = Mutex()

    @Volatile private var client: Socket? = null
    @Volatile private var output: OutputStream? = null

    /**
     * replay = 1 hands a late collector the latest frame. DROP_OLDEST means tryEmit always
     * succeeds: a slow collector skips stale frames and the reader never blocks.
     */
    private val frames = MutableSharedFlow<ByteArray>(
        replay = 1, extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Raw frame payloads received from the authenticated companion. */
    val frameFlow: SharedFlow<ByteArray> = frames.asSharedFlow()

    private val metaState = MutableStateFlow<PreviewWindowMeta?>(null)

    /** Last declared window size plus the latest runtime ready/error status. */
    val meta: StateFlow<PreviewWindowMeta?> = metaState.asStateFlow()

    init {
        scope.launch { acceptClients() }
    }

    /** Suspends until the companion authenticates or the timeout elapses. Returns whether ready. */
    suspend fun awaitReady(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { ready.await() } != null

    /** Pushes one newline-terminated JSON message to the connected companion. Does nothing before
     *  the first client has connected; write failures are ignored. */
    suspend fun sendJson(payload: Map<String, Any?>) {
        // The newline terminator lets the companion split the stream into messages by line.
        val bytes = Json.mapper.writeValueAsBytes(payload) + '\n'.code.toByte()
        // The lock keeps two messages from interleaving their bytes. runInterruptible lets
        // cancellation interrupt a blocked write.
        writeLock.withLock { output?.let { runInterruptible(Dispatchers.IO) { runCatching { it.write(bytes); it.flush() } } } }
    }

    override fun close() {
        runCatching { client?.close() }
        runCatching { serverSocket.close() }
        // Sockets are closed first so blocking accept/read calls return before the scope is
        // cancelled.
        scope.cancel()
    }

    private fun acceptClients() {
        while (!serverSocket.isClosed) {
            val accepted = try {
                serverSocket.accept()
            } catch (_: Exception) {
                // close() closing the server socket makes accept throw, which ends the loop.
                return
            }
            try {
                accepted.tcpNoDelay = true
                accepted.receiveBufferSize = 256 * 1024
                accepted.soTimeout = 3_000 // Auth: a silent connection must not wedge the loop.
                val input = accepted.getInputStream().buffered(64 * 1024)
                // The 256-byte cap easily fits "HELLO " plus the 32-character token (38 bytes).
                val first = readLine(input, 256)
                if (first != "HELLO $token") {
                    accepted.close()
                    continue
                }
                // Authenticated connections may stay idle between frames, so the 3-second auth
                // timeout is lifted.
                accepted.soTimeout = 0
                client?.let { runCatching { it.close() } } // Re-attaching companion supersedes.
                client = accepted
                output = accepted.getOutputStream()
                // complete is a no-op after the first success, so reconnects never reset
                // readiness.
                ready.complete(Unit)
                // Blocks this loop until the reader returns. A read error closes the socket in the
                // catch below.
                readMessages(input)
            } catch (_: Exception) {
                runCatching { accepted.close() }
            }
        }
    }

    /** Reads text lines (up to 1024 bytes each) and binary frames from the companion until EOF,
     *  an unparseable or out-of-range `FRAME` header, or the server closes.
     *
     *  `META <w> <h>` updates the declared size and keeps any current error. `READY` clears a
     *  previous error. `ERROR <msg>` records the message, using a default size of 393x852 when no
     *  size was declared yet. `FRAME <size>` is followed by `size` raw bytes, emitted on
     *  [frameFlow]. */
    private fun readMessages(input: InputStream) {
        while (!serverSocket.isClosed) {
            val line = readLine(input, 1024) ?: break
            when {
                line.startsWith("META ") -> {
                    // Repeated spaces produce empty parts, so "800  600" yields no height and the
                    // line is ignored.
                    val parts = line.removePrefix("META ").trim().split(' ')
                    val width = parts.getOrNull(0)?.toIntOrNull()
                    val height = parts.getOrNull(1)?.toIntOrNull()
                    val previous = metaState.value
                    if (width != null && height != null) {
                        metaState.value = PreviewWindowMeta(width, height, previous?.error)
                    }
                }
                line == "READY" -> {
                    // Does nothing when no META has arrived yet or no error is set.
                    metaState.value?.takeIf { it.error != null }
                        ?.let { metaState.value = it.copy(error = null) }
                }
                line.startsWith("ERROR ") -> {
                    val message = line.removePrefix("ERROR ").trim()
                    val previous = metaState.value
                    // Keeps the declared size if one exists. Otherwise the default is 393x852.
                    val width = previous?.width ?: 393
                    val height = previous?.height ?: 852
                    metaState.value = PreviewWindowMeta(width, height, message)
                }
                line.startsWith("FRAME ") -> {
                    // A header that cannot be parsed leaves the payload length unknown, so reading
                    // this connection stops.
                    val size = line.removePrefix("FRAME ").trim().toIntOrNull() ?: return
                    // Caps the allocation at 16 MiB (16,777,216 bytes) per frame.
                    if (size <= 0 || size > 16 * 1024 * 1024) return
                    val slice = readFrame(input, size)
                    frames.tryEmit(slice)
                }
                // Unknown line — ignore and keep reading.
            }
        }
    }

    /** Reads one `\n`-terminated line (without the terminator and a trailing `\r`). Returns null on
     *  EOF before any byte arrives; [maxBytes] exceeded returns whatever was accumulated. */
    private fun readLine(input: InputStream, maxBytes: Int): String? {
        val buffer = ByteArray(maxBytes)
        var length = 0
        while (length < maxBytes) {
            val byte = input.read()
            // A partial line cut off by EOF is still returned.
            if (byte < 0) return if (length == 0) null else String(buffer, 0, length, Charsets.UTF_8).trimEnd('\r')
            if (byte == '\n'.code) return String(buffer, 0, length, Charsets.UTF_8).trimEnd('\r')
            buffer[length++] = byte.toByte()
        }
        // An over-long line is truncated, and its remaining bytes are read as the next line.
        return String(buffer, 0, length, Charsets.UTF_8).trimEnd('\r')
    }

    /** Reads exactly [size] bytes. Throws on EOF. */
    private fun readFrame(input: InputStream, size: Int): ByteArray {
        val buffer = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(buffer, offset, size - offset)
            if (read < 0) throw EOFException("Unexpected EOF reading preview frame")
            offset += read
        }
        return buffer
    }

    private companion object Token {
        fun generate(): String =
            ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
