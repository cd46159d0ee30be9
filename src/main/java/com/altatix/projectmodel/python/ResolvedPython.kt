package com.altatix.projectmodel.python

import java.nio.file.Files
import java.nio.file.Path

/** The argv that runs Python for a project, the interpreter behind it when known, and what it has installed. */
data class ResolvedPython(
    val run: List<String>,
    val python: Path?,
    val environment: PythonEnvironment,
)

/** The distributions installed beside an interpreter (its `*.dist-info` folders), by PEP 503 name. */
class PythonEnvironment(val distributions: Set<String>) {
    fun has(name: String): Boolean = pep503(name) in distributions

    companion object {
        val EMPTY = PythonEnvironment(emptySet())

        /** Reads the site-packages (or dist-packages) of `<prefix>/lib/python3…` for an interpreter at `<prefix>/bin/python`. */
        fun of(interpreter: Path?): PythonEnvironment {
            val lib = interpreter?.parent?.parent?.resolve("lib")?.takeIf { Files.isDirectory(it) } ?: return EMPTY
            val names = runCatching {
                Files.list(lib).use { versions ->
                    versions.toList().filter { it.fileName.toString().startsWith("python3") }
                        .flatMap { listOf(it.resolve("site-packages"), it.resolve("dist-packages")) }
                        .filter { Files.isDirectory(it) }
                        .flatMap { packages -> Files.list(packages).use { it.toList() } }
                        .map { it.fileName.toString() }
                        .filter { it.endsWith(".dist-info") }
                        .map { pep503(it.substringBefore('-')) }
                }
            }.getOrDefault(emptyList())
            return PythonEnvironment(names.toSet())
        }
    }
}

/** A distribution name in PEP 503 form: lower case, runs of `-`, `_` and `.` become one `-`. */
fun pep503(name: String): String = name.trim().lowercase().replace(Regex("[-_.]+"), "-")
