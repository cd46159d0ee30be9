package com.altatix.projectmodel.python.web

import app.runner.ProjectContext2

/** A WSGI application: `module:callable`. */
data class WsgiTarget(val module: String, val callable: String) {
    override fun toString() = "$module:$callable"
}

/** An ASGI server, run as `python -m <distribution>`. */
enum class AsgiServer(val distribution: String, private val reloadFlag: String?) {
    UVICORN("uvicorn", "--reload"),
    DAPHNE("daphne", null),
    HYPERCORN("hypercorn", "--reload");

    val url: String get() = "http://127.0.0.1:8000"

    fun args(target: String, reload: Boolean, env: ProjectContext2): List<String> =
        listOf("-m", distribution, target) + listOfNotNull(reloadFlag?.takeIf { reload })

    companion object {
        /** The first installed of uvicorn, daphne and hypercorn. */
        fun find(env: ProjectContext2): AsgiServer? = entries.firstOrNull { env.environment.has(it.distribution) }
    }
}
