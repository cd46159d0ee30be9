/*
 * Suggests two shell-script runs for a Gradle Android application module. One finds or boots a
 * device, installs the debug build, launches it and follows its logcat. The other keeps an
 * emulator up. suggestRuns reads and parses the build file and uses the version catalog under the
 * project's top directory to resolve plugin aliases. It returns an empty list as soon as a
 * prerequisite is missing. Both scripts begin with the shared preamble, which sets the sdk and adb
 * shell variables that every later line relies on.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.runner.toolchain.RunSuggestion

class AndroidRunner : RunProvider {
    override val id = "android"
    override val label = "Android"
    override val configFiles = setOf("build.gradle", "build.gradle.kts")

    override fun suggestRuns(path: String, projectContext: ProjectContext): List<RunSuggestion> {
        val content = projectContext.readText(path) ?: return emptyList()
        val parsed = BuildFileParser.parse(path, content)
        val (gradleProject) = GradleProject.findProject(path, projectContext)
        // The catalog maps aliases to plugin ids, so isAndroidApplication can recognise plugins
        // applied through libs.versions.toml.
        val catalog = projectContext.readText(
            ProjectContext.join(gradleProject.topDirectory, "gradle/libs.versions.toml"),
        ).let { VersionCatalogParser.parse(it) }
        // Modules that apply no Android application plugin, such as library modules, get no runs.
        if (parsed.plugins.none { it.isAndroidApplication(catalog) }) return emptyList()
        val android = parsed.android ?: return emptyList()
        // Only apps without product flavors get a run.
        if (android.productFlavors != null) return emptyList()
        // Without a debug package id there is nothing to launch or to follow in logcat.
        val debugPackage = android.debugPackage ?: return emptyList()
        val module = gradleProject.resolveProjectName(projectContext)
        val packageArg = ShellCommands.quoteArg(debugPackage)
        // adb shell hands its arguments to the device's shell, which parses them again.
        val devicePackageArg = ShellCommands.quoteArg(packageArg)
        // The whole command is quoted as one word, so trap receives it as a single argument in the
        // device's shell.
        val forceStop = ShellCommands.quoteArg("am force-stop $packageArg")
        // The string ends in "--pid=" so that the script can append "$pid" directly after it; the
        // two join into one word such as --pid=1234.
        val deviceLogcat = ShellCommands.quoteArg("trap $forceStop EXIT HUP INT TERM; logcat -v color --pid=")
        // The script takes the first adb device in the "device" state, or else boots the first
        // listed AVD in the background and waits for it. Exporting ANDROID_SERIAL pins later adb
        // and Gradle calls to that device. The until loop polls sys.boot_completed, with tr
        // stripping the carriage return that adb shell output carries. It then installs, starts
        // the launcher activity, and exec replaces the script with logcat.
        val installAndRun = RunConfigurationRequest(
            name = "$module: run on device",
            launch = ShellCommands.shellScript(
                *preamble,
                "device=\$(\"\$adb\" devices | awk '\$2 == \"device\" { print \$1; exit }')",
                "if [ -z \"\$device\" ]; then",
                "  avd=\$(\"\$sdk/emulator/emulator\" -list-avds | head -n 1)",
                "  [ -n \"\$avd\" ] || { echo 'No Android device is attached and there is no emulator to start: add one in Android Studio (Device Manager).' >&2; exit 1; }",
                "  echo \"Starting the \$avd emulator; it ends with this run.\"",
                "  \"\$sdk/emulator/emulator\" -avd \"\$avd\" -no-boot-anim >/dev/null 2>&1 &",
                "  \"\$adb\" wait-for-device",
                "  device=\$(\"\$adb\" devices | awk '\$2 == \"device\" { print \$1; exit }')",
                "fi",
                "export ANDROID_SERIAL=\"\$device\"",
                "echo \"▸ Waiting for \$device to be ready\"",
                "until [ \"\$(\"\$adb\" shell getprop sys.boot_completed | tr -d '\\r')\" = 1 ]; do sleep 1; done",
                "echo ${ShellCommands.quoteArg("▸ Building and installing the debug app: the first build takes a few minutes")}",
                "${gradleProject.gradleCommand} ${gradleProject.formatTaskPath("installDebug")}",
                "echo ${ShellCommands.quoteArg("▸ Launching $debugPackage")}",
                "\"\$adb\" shell am start -W -n \"\$(\"\$adb\" shell cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER $devicePackageArg | tail -n 1 | tr -d '\\r')\"",
                "pid=\$(\"\$adb\" shell pidof -s $devicePackageArg | tr -d '\\r')",
                "echo ${ShellCommands.quoteArg("▸ Following $debugPackage")} \"(process \$pid) in logcat\"",
                // The app is force-stopped when the logcat session ends.
                "exec \"\$adb\" shell $deviceLogcat\"\$pid\"",
            ),
            cwd = ProjectContext.workingDir(gradleProject.topDirectory),
        )
        // exec keeps the emulator in the foreground, so stopping this run shuts it down. While it
        // runs, the install script finds an attached device and skips booting its own.
        val keepAlive = RunConfigurationRequest(
            name = "Android emulator",
            launch = ShellCommands.shellScript(
                *preamble,
                "avd=\$(\"\$sdk/emulator/emulator\" -list-avds | head -n 1)",
                "[ -n \"\$avd\" ] || { echo 'No emulator: add one in Android Studio (Device Manager).' >&2; exit 1; }",
                "exec \"\$sdk/emulator/emulator\" -avd \"\$avd\"",
            ),
            cwd = ProjectContext.workingDir(gradleProject.topDirectory),
        )
        return listOf(
            RunSuggestion(installAndRun, "Android app $debugPackage: install, start and follow its logcat"),
            RunSuggestion(keepAlive, "Android emulator, kept up between the app's runs"),
        )
    }

    /**
     * A plugin also counts when it is an alias that the catalog doesn't list and whose id is
     * exactly "android.application".
     */
    private fun GradlePlugin.isAndroidApplication(catalog: Map<String, String>): Boolean =
        resolved(catalog) == "com.android.application" ||
            (alias && id !in catalog && id == "android.application")

    private companion object {
        // The preamble every Android run needs: where the SDK sits and which adb
        // to talk through.
        private val preamble =
            arrayOf(
                "sdk=\$(sed -n 's/^sdk\\.dir=//p' local.properties 2>/dev/null | tail -n 1)",
                @Suppress("ktlint")
                "sdk=\${sdk:-\${ANDROID_HOME:-\${ANDROID_SDK_ROOT:-\$HOME/Library/Android/sdk}}}",
                "adb=\"\$sdk/platform-tools/adb\"",
            )
    }
}
