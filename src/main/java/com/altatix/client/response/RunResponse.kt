package com.altatix.client.response

/** One run of a configuration, from start to its final state. */
data class RunResponse(
    val id: String,
    val configId: String,
    val root: String,
    val name: String,
    val command: List<String>,
    val cwd: String,
    val appUrl: String?,
    val state: String,
    val createdAt: Long,
    val finishedAt: Long? = null,
    val exitCode: Int? = null,
    val stopReason: String? = null,
    val message: String? = null,
    val pid: Long? = null,
)
