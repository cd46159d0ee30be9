package com.altatix.client.request

/** A run configuration as the IDE sends it; [RunConfigValidator][app.runner.RunConfigValidator] is its contract. */
data class RunConfigurationRequest(
    val name: String,
    val launch: RunLaunch,
    /** Project-relative working directory. */
    val cwd: String = ".",
    val env: Map<String, String> = emptyMap(),
    val appUrl: String? = null,
    val envFile: String? = null,
    val toolchain: String? = null,
    val framework: String? = null,
    val version: Int = 1,
)
