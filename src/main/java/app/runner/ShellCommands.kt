package app.runner

import com.altatix.client.request.RunLaunch

/**
 * Builds commands that the runner runs through `/bin/sh`.
 */
internal object ShellCommands {

    /** A `/bin/sh` script that runs [lines] in order and stops at the first failing one. */
    fun shellScript(vararg lines: String): RunLaunch = RunLaunch(
        mode = "shell",
        shell = "/bin/sh",
        command = buildList {
            // Must come first so that every later line aborts the script when it fails.
            add("set -e")
            lines.forEach(::add)
        }.joinToString("\n"),
    )

    /** [shellScript] with one line per command, each argument quoted for the shell. */
    fun shellScriptFromLists(lists: List<List<String>>): RunLaunch =
        shellScript(*lists.map { list -> list.joinToString(" ") { quoteArg(it) } }.toTypedArray())

    private val safeArgPattern = Regex("[A-Za-z0-9_./:=@+,%-]+")

    /**
     * An empty string is quoted as '' so it still counts as an argument. A single quote becomes
     * '\'', so it's becomes 'it'\''s'.
     */
    fun quoteArg(s: String): String =
        if (s.isNotEmpty() && safeArgPattern.matches(s)) s else "'" + s.replace("'", "'\\''") + "'"
}
