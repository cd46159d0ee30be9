package com.altatix.projectmodel.python.script

/**
 * A script or task a project's tool declares. An [installed] script is a program the project's
 * environment provides; the others run [program] with [args] as given.
 */
data class PythonScript(
    val source: String,
    val name: String,
    val group: String?,
    val installed: Boolean,
    val program: String,
    val args: List<String>,
)
