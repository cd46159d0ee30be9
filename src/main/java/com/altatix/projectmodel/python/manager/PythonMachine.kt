package com.altatix.projectmodel.python.manager

import app.runner.ExecutableResolver
import java.nio.file.Path

/** The host's Python interpreters found on the PATH (and the usual program folders), python3 first. */
class PythonMachine(val interpreters: List<Path>) {
    val python3: Path? get() = interpreters.firstOrNull()

    companion object {
        fun current(): PythonMachine {
            val resolver = ExecutableResolver()
            val home = Path.of(System.getProperty("user.home"))
            return PythonMachine(listOf("python3", "python").mapNotNull {
                resolver.resolveExecutable(it, home, System.getenv("PATH"))
            }.distinct())
        }
    }
}
