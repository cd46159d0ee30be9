/*
 * Concatenates two streams: bytes come from the initial stream until it ends, then the supplier is
 * asked once for a second stream, which may be null or arrive late; after close(), reads report
 * end of stream instead of failing.
 */
package app.runner

import java.io.IOException
import java.io.InputStream

/** Reads from [initial] and, once it ends, switches once to the stream from [fallbackSupplier]. */
class FallbackInputStream(
    initial: InputStream,
    private val fallbackSupplier: () -> InputStream?,
) : InputStream() {
    @Volatile
    private var current: InputStream? = initial

    @Volatile
    private var fallbackUsed = false

    @Volatile
    private var closed = false

    override fun read(): Int {
        val one = ByteArray(1)
        // Masking with 0xff keeps byte -1 as 255, distinct from the -1 that means end of stream.
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        while (true) {
            if (closed) {
                return -1
            }
            val source = current ?: return -1
            val count = try {
                source.read(b, off, len)
            } catch (e: IOException) {
                // An error caused by close() racing this read counts as end of stream.
                if (closed) {
                    return -1
                }
                throw e
            }
            if (count >= 0) {
                return count
            }
            if (fallbackUsed) {
                return -1
            }
            fallbackUsed = true
            // The ended stream is closed here, since close() only reaches the current one.
            runCatching { source.close() }
            val fallback = fallbackSupplier()
            // A close() during a blocking supplier call only reached the ended stream, so the new
            // one is closed here.
            if (closed) {
                fallback?.close()
                return -1
            }
            current = fallback
        }
    }

    override fun available(): Int = current?.available() ?: 0

    override fun close() {
        closed = true
        current?.close()
    }
}
