/*
 * Runs one command through a shared process executor with stdout captured and a four-second
 * timeout, and turns the outcome into output text, null, or a RunFailure with status 503.
 */
package app.runner

import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds

internal object DockerCommandRunner {
    private val processExecutor: ProcessExecutor = LocalProcessExecutor(4 * 1024 * 1024)

    // Returns the command's output, or null when it could not run or did not succeed.
    suspend fun execute(command: List<String>): String? {
        val result = try {
            processExecutor.run(
                ProcessSpec(
                    command = command,
                    captureStdout = true,
                ),
                timeout = 4.seconds,
            )
        } catch (_: ProcessException.Failed) {
            // A process failure gives null, the same value as an unsuccessful run, so callers can
            // treat Docker as unavailable.
            return null
        } catch (_: ProcessException.TimedOut) {
            throw RunFailure(503, "Docker did not answer within four seconds.")
        }
        // Any dropped output is rejected, so callers never parse a partial listing.
        if (result.dropped > 0) {
            throw RunFailure(503, "Docker's container inventory is too large to read safely.")
        }
        return result.output.takeIf { result.ok }
    }
}
