package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A way to run part of a folder, found by a toolchain, IntelliJ or the model. */
data class RunSuggestionResponse(
    val toolchainId: String,
    val toolchainName: String,
    val source: String,
    val reason: String,
    val definition: RunConfigurationRequest,
    val kind: String? = null,
    val project: String? = null,
    val actions: Map<String, RunConfigurationRequest> = emptyMap(),
)
