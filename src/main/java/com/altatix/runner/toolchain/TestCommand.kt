package com.altatix.runner.toolchain

/**
 * A test runner as an argument list. [line] is the shell rendering: the same invocation, quoted
 * and prefixed with a `cd` to [cwd] when that is not the project root.
 */
data class TestCommand(
    val toolchain: String,
    /** Project-relative: the command runs from here, so `.` when the work is at the root. */
    val cwd: String,
    val args: List<String>,
) {
    /** The arguments joined by spaces, each quoted where needed. */
    val command: String get() = args.joinToString(" ", transform = ::quoteArgument)

    /** The command as a shell line, changing into [cwd] first when it is not the root. */
    val line: String
        get() = if (cwd == "." || cwd.isEmpty()) command else "cd ${quoteArgument(cwd)} && $command"

    /**
     * A quote closes the quoting, adds an escaped quote and reopens, so it's becomes 'it'\''s'. An
     * empty argument fails PLAIN and becomes '', so it still counts as an argument.
     */
    private companion object {
        /** Characters a shell reads without quoting. */
        val PLAIN = Regex("[A-Za-z0-9_./:=@+,-]+")

        /** Single-quotes an argument unless it is made only of [PLAIN] characters. */
        fun quoteArgument(arg: String): String =
            if (PLAIN.matches(arg)) arg else "'" + arg.replace("'", "'\\''") + "'"
    }
}
