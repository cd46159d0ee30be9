package com.altatix.projectmodel

/**
 * One word of a shell command line: [text] as written, [literal] its value after quote removal
 * (null for an expansion, a glob or an operator), [substitutes] true when it holds `$x`, `${…}`,
 * `$(…)` or a backtick outside single quotes.
 */
data class ShellWord(val text: String, val literal: String?, val substitutes: Boolean)
