/*
 * Builds the named shell-script run configurations for one Xcode scheme: build, test, clean,
 * deleting derived data, resetting, resolving or updating packages, and opening the project in
 * Xcode. Each script runs in the same order: `set -o pipefail`, then the `derived` variable
 * assignment, then any guarded project-generation commands, then the action's own lines. All
 * scripts share one environment map and one working directory. The xcodebuild lines for build and
 * test pipe their output through `outputFilter`.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest

object XcodeRunConfigs {

    // Appended to xcodebuild lines: keeps the build timing summary lines and drops indented command
    // echoes, blank lines, "note: Emplaced" lines and the listed routine build steps.
    val outputFilter: String =
        " 2>&1 | awk '/^[A-Za-z][A-Za-z0-9 ]* \\([0-9]+ tasks?\\) \\| [0-9.]+ seconds\$/ { print; fflush(); next } (/^    / && !/^ *[0-9]* \\|/) || /^[[:space:]]*\$/ || /^note: Emplaced / { next } \$1 ~ /^(WriteAuxiliaryFile|MkDir|Touch|ScanDependencies|PrecompileModule|SwiftExplicitDependencyGeneratePcm|SwiftExplicitDependencyCompileModule|RegisterExecutionPolicyException|CreateBuildDirectory|SwiftDriverJobDiscovery|ClangStatCache|CreateUniversalBinary|ReadFileContents|SwiftMergeGeneratedHeaders|Copy|CpResource|CpHeader|ProcessProductPackaging|ProcessProductPackagingDER|SymLink|Strip|Ditto|GenerateAssetSymbols|ExtractAppIntentsMetadata|AppIntentsSSUTraining|RegisterWithLaunchServices|Validate|ValidateEmbeddedBinary|Libtool|GenerateTAPI)\$/ { next } { print; fflush() }'"

    /**
     * Needs a non-empty `projectArgs`, because `last()` and `first()` are called on it while the
     * scripts are built. The first argument should be `-workspace` or `-project`, and the last one
     * the path.
     */
    fun runConfigurations(
        projectName: String,
        scheme: String,
        projectArgs: List<String>,
        workingDir: String,
        ios: Boolean,
        derivedDataPath: String,
        configuration: String? = null,
        generationCommands: List<String> = emptyList(),
        minimumDeviceOsVersion: String? = null,
    ): Map<String, RunConfigurationRequest> {
        // Each argument is quoted on its own, so a path with spaces stays a single word.
        val argsClause = projectArgs.joinToString(" ") { ShellCommands.quoteArg(it) }
        val xcodebuild = "xcodebuild $argsClause -scheme ${ShellCommands.quoteArg(scheme)}"
        // Only build and clean get this clause, so test and the package actions use the scheme's
        // default configuration.
        val configClause = configuration?.let { " -configuration ${ShellCommands.quoteArg(it)}" }.orEmpty()
        // This refers to the shell variable that `request` assigns, so the path is written into
        // the script only once.
        val derivedClause = " -derivedDataPath \"\$derived\""
        // Project-generation commands run in front of every action except deleting derived data
        val preGenerate: List<String> = wrapProjectGeneration(generationCommands, projectArgs)
        // For example, project "App" and scheme "AppKit" give "App: AppKit", and the build entry
        // is then named "App: AppKit (build)".
        val schemeLabel = "$projectName: $scheme"
        // Configuration "Debug" gives the label " (Debug)"; a null configuration gives "".
        val configLabel = configuration?.let { " ($it)" }.orEmpty()
        // SIMULATOR_MIN_OS is only set for iOS runs
        val env: Map<String, String> = buildMap {
            put("NSUnbufferedIO", "YES")
            if (minimumDeviceOsVersion != null && ios) put("SIMULATOR_MIN_OS", minimumDeviceOsVersion)
        }

        // The path is placed inside double quotes, so a `$HOME` in it, as `DerivedDataPaths`
        // produces, is expanded by the shell when the script runs.
        fun request(
            pre: List<String>,
            action: String,
            commands: List<String>,
        ) = RunConfigurationRequest(
            name = "$schemeLabel ($action)",
            launch = ShellCommands.shellScript(
                // pipefail: the build's failure must not be lost to the output filter
                "set -o pipefail",
                "derived=\"$derivedDataPath\"",
                *pre.toTypedArray(),
                *commands.toTypedArray(),
            ),
            cwd = ProjectContext.workingDir(workingDir),
            env = env,
        )

        // Picks the destination: a device when DEVICE_UDID is set, else the chosen simulator, else any
        // iOS simulator. Sets `destination`, a matching `signing` flag and `where`, a phrase for the echo lines.
        val destinationSelector = listOf(
            "if [ -n \"\${DEVICE_UDID:-}\" ]; then",
            "  destination=\"id=\$DEVICE_UDID\"; signing=-allowProvisioningUpdates; where=\"\${DESTINATION_NAME:-the iPhone}\"",
            "elif [ -n \"\${SIMULATOR_UDID:-}\" ]; then",
            "  destination=\"id=\$SIMULATOR_UDID\"; signing=; where=\"\${DESTINATION_NAME:-the simulator}\"",
            "else",
            "  destination=\"generic/platform=iOS Simulator\"; signing=; where=\"any iOS simulator\"",
            "fi",
        )

        // The device echo is double-quoted so `$where` expands, which is why the quoted scheme is
        // also passed through `escapeForShell`. `$signing` is left unquoted, so an empty value
        // adds no argument.
        val build = request(
            pre = preGenerate,
            action = "build",
            commands = if (ios) {
                // The destination selector has to come first, because the echo and xcodebuild
                // lines read `where`, `destination` and `signing`.
                destinationSelector + listOf(
                    "echo \"▸ Building ${ShellCommands.quoteArg(scheme).escapeForShell()}$configLabel for \$where\"",
                    "$xcodebuild$configClause -destination \"\$destination\" \$signing$derivedClause" +
                        " -showBuildTimingSummary build$outputFilter",
                    "echo ${ShellCommands.quoteArg("✓ Build succeeded")}",
                )
            } else {
                listOf(
                    "echo ${ShellCommands.quoteArg("▸ Building $scheme$configLabel for this Mac")}",
                    "$xcodebuild$configClause -destination platform=macOS$derivedClause -showBuildTimingSummary build" +
                        outputFilter,
                    "echo ${ShellCommands.quoteArg("✓ Build succeeded")}",
                )
            },
        )
        // The test action omits the configuration clause and the timing summary, so the filter's
        // first rule only matches lines that happen to have that shape.
        val test = request(
            pre = preGenerate,
            action = "test",
            // The wait is for a simulator that may still be booting.
            commands = if (ios) {
                // The lines after these read `$device`, `$signing`, `$where` and `$booting`, so
                // they depend on simulatorSetupScript's lines having set them first.
                XcodeRunSuggestions.simulatorSetupScript.toList() + listOf(
                    "[ -z \"\${booting:-}\" ] || wait \"\$booting\"",
                    "echo \"▸ Testing ${ShellCommands.quoteArg(scheme).escapeForShell()} on \$where\"",
                    "$xcodebuild -destination \"id=\$device\" \$signing$derivedClause test$outputFilter",
                )
            } else {
                listOf(
                    "echo ${ShellCommands.quoteArg("▸ Testing $scheme on this Mac")}",
                    "$xcodebuild -destination platform=macOS$derivedClause test$outputFilter",
                )
            },
        )
        // Clean output is not piped through `outputFilter`.
        val clean = request(
            pre = preGenerate,
            action = "clean",
            commands = listOf(
                "echo ${ShellCommands.quoteArg("▸ Cleaning the build folder of $scheme")}",
                // -quiet: only warnings and errors are printed
                "$xcodebuild$configClause$derivedClause -quiet clean",
                "echo ${ShellCommands.quoteArg("✓ Clean finished")}",
            ),
        )
        // Refuses to delete anything that is not one of this app's DerivedData folders.
        val deleteDerived = request(
            pre = emptyList(),
            action = "delete derived data",
            commands = listOf(
                "case \"\$derived\" in \"\$HOME\"/Library/Developer/Xcode/DerivedData/wtfcode-*) ;; *) echo \"Not a DerivedData folder of this app's: \$derived\" >&2; exit 1 ;; esac",
                "echo \"▸ Deleting the Derived Data ${ShellCommands.quoteArg(projectName).escapeForShell()} builds into: \$derived\"",
                "rm -rf \"\$derived\"",
                "echo ${ShellCommands.quoteArg("✓ Derived Data deleted. The next build starts from nothing, so it takes longer. Xcode's own Derived Data is Xcode's.")}",
            ),
        )
        // Deletes the checked-out packages and fetches them again, bypassing the shared repository cache.
        val resetPackages = request(
            pre = preGenerate,
            action = "reset package caches",
            commands = listOf(
                "echo ${ShellCommands.quoteArg("▸ Resetting the package caches of $projectName: deleting the packages checked out and fetching them again")}",
                "rm -rf \"\$derived/SourcePackages\"",
                "$xcodebuild$derivedClause -disablePackageRepositoryCache -resolvePackageDependencies",
                "echo ${ShellCommands.quoteArg("✓ Package caches reset")}",
            ),
        )
        // This keeps the versions already pinned in Package.resolved, whereas update-packages
        // removes that file first.
        val resolvePackages = request(
            pre = preGenerate,
            action = "resolve package versions",
            commands = listOf(
                "echo ${ShellCommands.quoteArg("▸ Resolving the package versions of $projectName, as Package.resolved records them")}",
                "$xcodebuild$derivedClause -resolvePackageDependencies",
                "echo ${ShellCommands.quoteArg("✓ Packages resolved")}",
            ),
        )
        // Removes Package.resolved so resolution picks the newest allowed versions; a copy kept in the
        // derived-data folder is restored if resolution fails.
        val resolvedPath = ShellCommands.quoteArg(packageResolvedPath(projectArgs))
        // If Package.resolved exists, it is copied to `$derived/Package.resolved.before` and
        // removed; `mkdir -p` is needed because the derived folder may not exist before the first
        // build. If there is no Package.resolved, any old backup is removed, so a failed resolve
        // cannot restore a stale file.
        val updatePackages = request(
            pre = preGenerate,
            action = "update packages",
            commands = listOf(
                "resolved=$resolvedPath",
                "before=\"\$derived/Package.resolved.before\"",
                "echo ${ShellCommands.quoteArg("▸ Updating the packages of $projectName to the newest versions their requirements allow")}",
                "if [ -f \"\$resolved\" ]; then mkdir -p \"\$derived\"; cp \"\$resolved\" \"\$before\"; rm \"\$resolved\"; else rm -f \"\$before\"; fi",
                "if ! $xcodebuild$derivedClause -resolvePackageDependencies; then",
                "  [ ! -f \"\$before\" ] || cp \"\$before\" \"\$resolved\"",
                "  echo ${ShellCommands.quoteArg("✗ The packages could not be updated: Package.resolved is as it was.")} >&2",
                "  exit 1",
                "fi",
                "echo ${ShellCommands.quoteArg("✓ Packages updated: Package.resolved has the new versions (see them in Commit)")}",
            ),
        )
        // Opens the workspace or project given last in the arguments.
        val openXcode = request(
            pre = preGenerate,
            action = "open in Xcode",
            commands = listOf(
                "echo ${ShellCommands.quoteArg("▸ Opening ${projectArgs.last()} in Xcode")}",
                "xed ${ShellCommands.quoteArg(projectArgs.last())}",
            ),
        )
        // The keys are fixed identifiers, separate from the display names built in `request`.
        return mapOf(
            "build" to build,
            "test" to test,
            "clean" to clean,
            "delete-derived" to deleteDerived,
            "reset-packages" to resetPackages,
            "resolve-packages" to resolvePackages,
            "update-packages" to updatePackages,
            "open-xcode" to openXcode,
        )
    }

    // Path of Package.resolved inside the workspace or project given last in the arguments.
    fun packageResolvedPath(projectArgs: List<String>): String {
        // With ["-workspace", "App.xcworkspace"] the result is
        // "App.xcworkspace/xcshareddata/swiftpm/Package.resolved". With ["-project",
        // "App.xcodeproj"] it is
        // "App.xcodeproj/project.xcworkspace/xcshareddata/swiftpm/Package.resolved". An empty list
        // throws NoSuchElementException.
        val anchor = projectArgs.last()
        return if (projectArgs.first() == "-workspace") {
            "$anchor/xcshareddata/swiftpm/Package.resolved"
        } else {
            "$anchor/project.xcworkspace/xcshareddata/swiftpm/Package.resolved"
        }
    }

    // Guard each configured project-generation command so it runs only when its tool is on PATH
    // or when the workspace or project it would create does not exist yet.
    fun wrapProjectGeneration(generationCommands: List<String>, projectArgs: List<String>): List<String> {
        // This is the second argument, for example "App.xcodeproj" in ["-project",
        // "App.xcodeproj"]. It is null when fewer than two arguments are given.
        val container = projectArgs.getOrNull(1)
        return generationCommands.map { cmd ->
            val tool = cmd.trimStart().substringBefore(' ')
            // The echo and the command are joined by a newline, so they become separate script
            // lines.
            val block = "echo ${ShellCommands.quoteArg("▸ Generating the project: $cmd")}\n$cmd"
            // The command runs unguarded when there is no container to check or when it is blank,
            // since a blank command leaves `tool` empty.
            if (container == null || tool.isEmpty()) {
                block
            } else {
                "if command -v ${ShellCommands.quoteArg(tool)} >/dev/null 2>&1" +
                    " || [ ! -e ${ShellCommands.quoteArg(container)} ]; then\n$block\nfi"
            }
        }
    }

    // Escapes text for use inside a double-quoted echo. Backslashes go first, or the escapes
    // added for the other characters would be doubled.
    private fun String.escapeForShell(): String = replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("$", "\\$")
        .replace("`", "\\`")
}
