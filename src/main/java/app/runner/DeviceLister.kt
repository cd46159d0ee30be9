/*
 * Turns the JSON printed by `xcrun devicectl list devices` into run targets for physical iOS
 * iPhones and iPads. listDevices takes the JSON from the injected source on the IO dispatcher and
 * hands it to parseDevices. parseDevices drops every entry that is not a physical iOS iPhone or
 * iPad with a UDID, derives a readiness message from pairing, Developer Mode and connection state,
 * and sorts the result. The default source runs devicectl with a time limit, and a failed run or
 * ProcessException becomes null, which parsing turns into an empty list.
 */
package app.runner

import com.altatix.client.Json
import com.altatix.client.response.RunDeviceResponse
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Lists the physical iPhones and iPads reported by `xcrun devicectl`. */
class DeviceLister(
    private val source: () -> String? = { fetchDeviceJson() },
) {
    // runInterruptible runs the possibly blocking source off the caller's thread and interrupts
    // that thread if the calling coroutine is cancelled.
    suspend fun listDevices(): List<RunDeviceResponse> = runInterruptible(Dispatchers.IO) { parseDevices(source()) }

    companion object {
        /**
         * Upper bound on one devicectl run in fetchDeviceJson.
         */
        private val timeout = 20.seconds

        fun parseDevices(json: String?): List<RunDeviceResponse> {
            // Null input and unparseable JSON both end in an empty list, because runCatching
            // swallows the readTree failure.
            val root = json?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() } ?: return emptyList()
            val devices = root.path("result").path("devices")
            // Jackson's path never returns null, so a missing result or devices key arrives here
            // as a non-array node and also yields an empty list.
            if (!devices.isArray) {
                return emptyList()
            }

            // The sort puts ready devices first, then cabled before network ones, then orders by
            // name; false sorts before true in each key.
            return devices
                .mapNotNull { device ->
                    val hardware = device.path("hardwareProperties")
                    val deviceProps = device.path("deviceProperties")
                    val connectionProps = device.path("connectionProperties")
                    if (hardware.path("reality").asString("") != "physical" ||
                        hardware.path("platform").asString("") != "iOS"
                    ) {
                        return@mapNotNull null
                    }
                    val deviceType = hardware.path("deviceType").asString("")
                    // Only the exact strings iPhone and iPad pass; product then serves as the
                    // family and as the last fallback for the name.
                    val product = deviceType.takeIf { it == "iPhone" || it == "iPad" } ?: return@mapNotNull null
                    val udid = hardware.path("udid").asString("")
                    if (udid.isBlank()) {
                        return@mapNotNull null
                    }

                    val osVersion = deviceProps.path("osVersionNumber").asString("")
                    val transport = connectionProps.path("transportType").asString("")
                    val wired = transport == "wired"
                    // A device counts as reachable when it reports any transport type at all, or a
                    // connected tunnel.
                    val reachable =
                        transport.isNotEmpty() ||
                            connectionProps.path("tunnelState").asString("") == "connected"
                    // The checks run in order, so only the first problem is shown: an unpaired
                    // device with Developer Mode off reports just the pairing message. A null
                    // detail means the device is ready.
                    val detail =
                        when {
                            connectionProps.path("pairingState").asString("") != "paired" ->
                                "Not paired with this Mac: connect it by cable and trust this Mac"
                            deviceProps.path("developerModeStatus").asString("") != "enabled" ->
                                "Developer Mode is off: Settings › Privacy & Security › Developer Mode"
                            !reachable ->
                                "Not reachable now: connect it by cable, or keep it awake on this Mac's network"
                            else -> null
                        }
                    // The name falls back from the device name to the marketing name to the
                    // product, e.g. iPad when both are absent. Connection is cable only for a
                    // wired transport, so an empty transport also reads as network.
                    RunDeviceResponse(
                        id = udid,
                        name = deviceProps.path("name").asString(hardware.path("marketingName").asString(product)),
                        platform = "iOS $osVersion",
                        osVersion = osVersion,
                        family = product,
                        simulator = false,
                        target = "device",
                        connection = if (wired) "cable" else "network",
                        ready = detail == null,
                        detail = detail,
                    )
                }.sortedWith(
                    compareBy<RunDeviceResponse> { !it.ready }
                        .thenBy { it.connection != "cable" }
                        .thenBy { it.name },
                )
        }

        private fun fetchDeviceJson(): String? =
            try {
                val result =
                    ProcessRunner.run(
                        LocalProcessExecutor(),
                        ProcessSpec(
                            listOf("xcrun", "devicectl", "list", "devices", "--json-output", "-"),
                        ),
                        timeout,
                    )
                // A failed run gives null rather than partial output. If no brace is found,
                // indexOf returns -1, which is coerced to 0, so the whole output is passed on for
                // the parser to reject.
                val output = if (result.ok) result.output else null
                // Skip anything printed before the JSON object.
                output?.substring(output.indexOf('{').coerceAtLeast(0))
            } catch (_: ProcessException) {
                // Process failures become null, which parseDevices turns into an empty list.
                null
            }
    }
}
