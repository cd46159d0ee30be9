/*
 * Builds run suggestions for an Xcode target by assembling shell scripts that set `derived` to the
 * project's derived-data path, run any project-generation steps, build the scheme with xcodebuild
 * into that folder, then launch the built product. The macOS script execs the product itself, or
 * for an app bundle the executable named in its Info.plist. The iOS script first runs
 * simulatorSetupScript to pick a device or simulator and start booting it, then installs the app,
 * launches it by bundle identifier and waits on it. Values computed once in suggest feed both
 * branches, and each suggestion also carries actions from XcodeRunConfigs for its platform.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.XcodeTarget

/**
 * Run suggestions for an Xcode target: one for macOS and one for iOS, each a shell script that
 * builds with xcodebuild and then launches the product.
 */
object XcodeRunSuggestions {
    // Simulator launches: on TERM/INT, terminate the launched app and exit cleanly.
    private val terminateScript = arrayOf(
        "trap 'trap \"\" TERM INT; xcrun simctl terminate \"\$device\" \"\$bundle\" 2>/dev/null || true; exit 0' TERM INT",
    )

    /**
     * Resolves `$device`, `$kind`, `$sdk`, `$signing` and `$where`: the device from DEVICE_UDID, else
     * the simulator from SIMULATOR_UDID or the best available iPhone/iPad simulator at
     * SIMULATOR_MIN_OS or later, which then boots in the background (`$booting`).
     */
    val simulatorSetupScript = arrayOf(
        "if [ -n \"\${DEVICE_UDID:-}\" ]; then",
        "  device=\"\$DEVICE_UDID\"; kind=device; sdk=iphoneos; signing=-allowProvisioningUpdates; where=\"\${DESTINATION_NAME:-the iPhone}\"",
        "else",
        "  device=\"\${SIMULATOR_UDID:-}\"; kind=simulator; sdk=iphonesimulator; signing=; where=\"\${DESTINATION_NAME:-the simulator}\"",
        "  if [ -z \"\$device\" ]; then",
        "    device=\$(xcrun simctl list devices available | awk -v min=\"\${SIMULATOR_MIN_OS:-0}\" '",
        "      function v(s, p) { split(s, p, \".\"); return p[1] * 10000 + p[2] * 100 + p[3] }",
        "      /^-- iOS / { os = \$3 }",
        "      /^ +(iPhone|iPad)/ && os != \"\" && v(os) >= v(min) && match(\$0, /\\([0-9A-F-]+\\) \\((Booted|Shutdown)\\)/) {",
        "        score = (\$0 ~ /\\(Booted\\)/) * 100000000 + v(os) * 10 + (\$0 ~ /^ +iPhone/)",
        "        if (score > best) { best = score; pick = substr(\$0, RSTART + 1, 36) }",
        "      }",
        "      END { print pick }')",
        "    [ -n \"\$device\" ] || { echo \"No iPhone or iPad simulator with iOS \${SIMULATOR_MIN_OS:-} or later: add one in Xcode (Window > Devices and Simulators).\" >&2; exit 1; }",
        "  fi",
        "  echo \"▸ Starting \$where while the app builds\"",
        "  xcrun simctl bootstatus \"\$device\" -b >/dev/null &",
        "  booting=\$!",
        "  open -b com.apple.iphonesimulator 2>/dev/null || true",
        "fi",
    )

    /** "Debug" if declared, else the first configuration containing "Debug", else the first one, else "Debug". */
    fun pickConfig(configs: List<String>): String =
        configs.firstOrNull { it == "Debug" }
            ?: configs.firstOrNull { it.contains("Debug", ignoreCase = true) }
            ?: configs.firstOrNull()
            ?: "Debug"

    /**
     * Builds the suggestions for [target]: a macOS one if the target supports macOS, and an iOS one
     * (simulator or connected device) if it supports iOS and is not a command-line tool.
     */
    fun suggest(
        projectName: String,
        target: XcodeTarget,
        commandArgs: List<String>,
        workspace: String,
        projectPath: String,
        generationCommands: List<String>,
        targetLabel: String,
    ): List<RunSuggestion> {
        // The path is stored once in the `derived` shell variable, and the build and launch steps
        // both read `$derived`, so the product is looked up in the folder it was built into.
        val derivedDataPath = DerivedDataPaths.derivedDataPath(projectName, workspace)
        // Each fixed word goes through ShellCommands.quoteArg, but the destination is appended as
        // given so it can hold shell expressions. The iOS branch passes `"id=$device" $signing`,
        // and $signing expands to nothing on a simulator.
        fun xcodebuildCommand(destination: String): String =
            (listOf("xcodebuild") + commandArgs +
                listOf("-scheme", target.scheme, "-configuration", target.configuration))
                .joinToString(" ") { ShellCommands.quoteArg(it) } +
                " -destination $destination -derivedDataPath \"${'$'}derived\" build" +
                XcodeRunConfigs.outputFilter
        // Each argument entry is split on whitespace and blank words are dropped, so "-v  --port
        // 80" gives three words. Each word is quoted and preceded by a space, so the result is
        // empty or starts with a space and can be appended directly to a launch command.
        val runArgs = target.arguments
            .flatMap { it.trim().split(Regex("\\s+")) }
            .filter { it.isNotEmpty() }
            .joinToString("") { " ${ShellCommands.quoteArg(it)}" }
        val generation = XcodeRunConfigs.wrapProjectGeneration(generationCommands, commandArgs)
        // The macOS branch echoes this with a fixed quoted suffix. The iOS branch adds a
        // double-quoted suffix so `$where` expands when the script runs.
        val buildNote = "▸ Building ${target.scheme} (${target.configuration})"
        // Platform suffixes are added to names only when the target lists more than one platform,
        // keeping its two suggestions apart.
        val multi = target.platforms.size > 1
        val schemeLabel = "$projectName: ${target.scheme}"
        // This is empty when scheme and target share a name. Scheme "App-Dev" with target "App" in
        // Debug gives ", runs App (Debug)".
        val renamed = if (target.scheme == target.name) "" else ", runs ${target.name} (${target.configuration})"

        // The two actions lists differ only in the ios flag, so this is called once in each branch
        // below.
        val actionsFor = { ios: Boolean ->
            XcodeRunConfigs.runConfigurations(
                projectName = projectName,
                scheme = target.scheme,
                projectArgs = commandArgs,
                workingDir = projectPath,
                ios = ios,
                derivedDataPath = derivedDataPath,
                configuration = target.configuration,
                generationCommands = generationCommands,
                minimumDeviceOsVersion = target.minimumIos,
            )
        }
        val suggestions = mutableListOf<RunSuggestion>()

        if ("macos" in target.platforms) {
            // `$derived/Build/Products/` stays in double quotes so the shell expands it, while
            // configuration and product are quoted separately, giving for example
            // `.../Products/Debug/App.app`.
            val appPath = "\"\$derived/Build/Products/\"${ShellCommands.quoteArg(target.configuration)}/${ShellCommands.quoteArg(target.product)}"
            // A tool binary is exec'd directly. An app bundle's binary sits in Contents/MacOS
            // under the name stored as CFBundleExecutable in Contents/Info.plist. exec replaces
            // the shell, so signals reach the program itself.
            val launch = if (target.tool) {
                listOf("exec $appPath$runArgs")
            } else {
                listOf(
                    "app=$appPath",
                    """exec "${'$'}app/Contents/MacOS/${'$'}(plutil -extract CFBundleExecutable raw "${'$'}app/Contents/Info.plist")"$runArgs""",
                )
            }
            val script = (
                listOf("set -o pipefail") +
                    listOf("derived=\"${derivedDataPath}\"") +
                    generation +
                    listOf("echo " + ShellCommands.quoteArg("$buildNote for this Mac. The first build takes a few minutes; later ones take seconds.")) +
                    listOf(xcodebuildCommand("platform=macOS")) +
                    listOf("echo " + ShellCommands.quoteArg("▸ Launching ${target.name}")) +
                    launch
                ).toTypedArray().let(ShellCommands::shellScript)
            // In the env, target.environment is added after the two defaults, so on a duplicate
            // key the target's value wins.
            suggestions += RunSuggestion(
                definition = RunConfigurationRequest(
                    name = schemeLabel + if (multi) " (macOS)" else "",
                    launch = script,
                    cwd = ProjectContext.workingDir(projectPath),
                    env = mapOf("NSUnbufferedIO" to "YES", "OS_ACTIVITY_DT_MODE" to "YES") + target.environment,
                ),
                reason = (if (target.tool) "$targetLabel command-line tool target" else "$targetLabel macOS app target") + renamed,
                actions = actionsFor(false),
            )
        }

        // A command-line tool gets no iOS suggestion, even when ios is among its platforms.
        if ("ios" in target.platforms && !target.tool) {
            // Setup must come before the build, because the destination and signing flag read
            // `$device` and `$signing`. The product folder is the configuration plus `-$sdk`, such
            // as Debug-iphonesimulator. Arguments go after `--` for devicectl, so " 'a'" becomes "
            // -- 'a'". In both cases the launch runs in the background, its PID goes into
            // `$launched`, and the script waits on it so it lasts as long as the app.
            val script = (
                listOf("set -o pipefail") +
                    listOf("derived=\"${derivedDataPath}\"") +
                    simulatorSetupScript +
                    generation +
                    listOf("echo " + ShellCommands.quoteArg(buildNote) + "\" for \$where. The first build takes a few minutes; later ones take seconds.\"") +
                    listOf(xcodebuildCommand("\"id=\$device\" \$signing")) +
                    listOf(
                        "app=\"\$derived/Build/Products/\"${ShellCommands.quoteArg(target.configuration)}\"-\$sdk\"/${ShellCommands.quoteArg(target.product)}",
                        """bundle=${'$'}(plutil -extract CFBundleIdentifier raw "${'$'}app/Info.plist")""",
                        "echo \"▸ Installing on \$where\"",
                        // A device installs and launches through devicectl; a simulator waits for its boot, then uses simctl.
                        "if [ \"\$kind\" = device ]; then",
                        "  xcrun devicectl device install app --device \"\$device\" \"\$app\" >/dev/null",
                        "  trap 'trap \"\" TERM INT; wait \"\$launched\" 2>/dev/null; exit 0' TERM INT",
                        "  xcrun devicectl device process launch --device \"\$device\" --console --terminate-existing \"\$bundle\"" +
                            (if (runArgs.isEmpty()) "" else " --$runArgs") + " &",
                        "else",
                        "  wait \"\$booting\"",
                        "  xcrun simctl install \"\$device\" \"\$app\"",
                        "  " + terminateScript.single(),
                        "  xcrun simctl launch --console-pty --terminate-running-process \"\$device\" \"\$bundle\"$runArgs &",
                        "fi",
                        "launched=\$!",
                        "echo \"▸ Launched \$bundle on \$where: its output follows.\"",
                        "wait \"\$launched\"",
                    )
                ).toTypedArray().let(ShellCommands::shellScript)
            // Every variable is copied under both prefixes, so FOO=1 becomes SIMCTL_CHILD_FOO and
            // DEVICECTL_CHILD_FOO. simctl passes SIMCTL_CHILD_ variables to the app with the
            // prefix removed. SIMULATOR_MIN_OS is set only when minimumIos is known; otherwise the
            // setup script's filter treats the minimum as 0.
            val launchVariables = listOf("SIMCTL_CHILD_", "DEVICECTL_CHILD_").flatMap { prefix ->
                (mapOf("NSUnbufferedIO" to "YES", "OS_ACTIVITY_DT_MODE" to "YES") + target.environment)
                    .map { (key, value) -> "$prefix$key" to value }
            }.toMap() + (target.minimumIos?.let { mapOf("SIMULATOR_MIN_OS" to it) } ?: emptyMap())
            suggestions += RunSuggestion(
                definition = RunConfigurationRequest(
                    name = schemeLabel + if (multi) " (iOS)" else "",
                    launch = script,
                    cwd = ProjectContext.workingDir(projectPath),
                    env = launchVariables,
                ),
                reason = "$targetLabel iOS app target, on a simulator or a connected iPhone$renamed",
                actions = actionsFor(true),
            )
        }
        // The list holds zero, one or two suggestions. It is empty when the platforms include
        // neither macos nor ios, or only ios for a tool.
        return suggestions
    }
}
