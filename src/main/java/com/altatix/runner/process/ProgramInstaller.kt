package com.altatix.runner.process

/**
 * A program and the command that installs it.
 */
data class ProgramInstaller(
    /** The key this entry is known by. */
    val id: String,
    /** The program's name. */
    val name: String,
    /** The shell command that installs [name]. */
    val install: String,
)
