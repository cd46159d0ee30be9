/*
 * Lists iOS simulators and opens the Simulator app by running `xcrun simctl` and `open` through
 * ProcessRunner. The two suspend methods run the injected providers on Dispatchers.IO, which by
 * default are the companion's process-backed functions. parseDevices turns the simctl JSON into
 * RunDeviceResponse records, keeping only available iPhone and iPad devices on iOS runtimes, and
 * sorts them. A ProcessException, a failed run or unparsable output ends as false or an empty
 * list, not as a thrown error.
 */
package app.runner

import com.altatix.client.Json
import com.altatix.client.response.RunDeviceResponse
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Either provider can be swapped for canned JSON or a fake launcher; listDevices still runs the
 * real parser on whatever text is supplied.
 */
class SimctlDeviceLister(
    private val openSimulatorAction: () -> Boolean = DeviceSource::openSimulatorApp,
    private val listOutputProvider: () -> String? = DeviceSource::readSimctlOutput,
) {
    /**
     * runInterruptible lets cancelling the coroutine interrupt the blocking provider call.
     */
    suspend fun listDevices(): List<RunDeviceResponse> =
        runInterruptible(Dispatchers.IO) { DeviceSource.parseDevices(listOutputProvider()) }

    suspend fun openSimulator(): Boolean =
        runInterruptible(Dispatchers.IO) { openSimulatorAction() }

    companion object DeviceSource {
        private val TIMEOUT: kotlin.time.Duration = 20.seconds
        private val IOS_RUNTIME_PATTERN = Regex("""SimRuntime\.iOS-(\d+)-(\d+)(?:-(\d+))?$""")

        fun parseDevices(output: String?): List<RunDeviceResponse> {
            // Null output, malformed JSON and a parse exception all collapse to an empty list.
            val root = runCatching { output?.let(Json.mapper::readTree) }.getOrNull() ?: return emptyList()
            val devicesByRuntime = root.path("devices")
            if (!devicesByRuntime.isObject) return emptyList()

            return devicesByRuntime.propertyNames().flatMap { runtimeKey ->
                val runtime = IOS_RUNTIME_PATTERN.find(runtimeKey) ?: return@flatMap emptySequence()
                // For a key ending in "iOS-17-2", the groups are "17", "2" and ""; the empty patch
                // is dropped, giving "17.2".
                val osVersion = runtime.groupValues.drop(1).filter { it.isNotEmpty() }.joinToString(".")
                devicesByRuntime.path(runtimeKey).asSequence().mapNotNull { node ->
                    val name = node.path("name").asString("")
                    val family = when {
                        name.startsWith("iPhone") -> "iPhone"
                        name.startsWith("iPad") -> "iPad"
                        else -> return@mapNotNull null
                    }
                    // A device with no isAvailable field is treated as available.
                    if (!node.path("isAvailable").asBoolean(true)) return@mapNotNull null
                    RunDeviceResponse(
                        id = node.path("udid").asString(""),
                        name = name,
                        platform = "iOS $osVersion",
                        osVersion = osVersion,
                        family = family,
                        booted = isBooted(node),
                    )
                }
            }.filter {
                // Devices without a udid are dropped, because they have no usable id.
                it.id.isNotEmpty()
            }.sortedWith(
                // Booted first, then newest OS, then iPhones before iPads, then by name
                compareByDescending<RunDeviceResponse> { it.booted }
                    .thenByDescending { parseOsVersion(it.osVersion) }
                    .thenBy { it.family != "iPhone" }
                    .thenBy { it.name }
            ).toList()
        }

        // Encodes "major.minor.patch" as a single comparable number
        fun parseOsVersion(version: String): Int {
            val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
            // "17.2" becomes 170200 and "16.4.1" becomes 160401, so a plain integer comparison
            // orders versions; non-numeric parts count as 0.
            return parts.getOrElse(0) { 0 } * 10_000 + parts.getOrElse(1) { 0 } * 100 + parts.getOrElse(2) { 0 }
        }

        private fun isBooted(node: JsonNode): Boolean = node.path("state").asString("") == "Booted"

        private fun readSimctlOutput(): String? {
            return try {
                val result = ProcessRunner.run(
                    LocalProcessExecutor(),
                    ProcessSpec(listOf("xcrun", "simctl", "list", "devices", "available", "--json")),
                    TIMEOUT,
                )
                // A non-ok result yields null, which parseDevices turns into an empty list.
                result.output.takeIf { result.ok }
            } catch (_: ProcessException) {
                null
            }
        }

        private fun openSimulatorApp(): Boolean {
            return try {
                ProcessRunner.run(LocalProcessExecutor(), ProcessSpec(listOf("open", "-a", "Simulator")), TIMEOUT).ok
            } catch (_: ProcessException) {
                false
            }
        }
    }
}
