package com.altatix.client.request

/** How a run starts: a program with arguments ("exec"), shell text ("shell"), or other runners ("group"). */
data class RunLaunch(
    val mode: String = "exec",
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val shell: String? = null,
    val command: String? = null,
    val members: List<String> = emptyList(),
)
