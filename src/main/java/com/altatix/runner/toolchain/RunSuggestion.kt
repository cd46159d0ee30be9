package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest

/** A proposed run configuration, with a one-line rationale and any setup it depends on. */
data class RunSuggestion(
    val definition: RunConfigurationRequest,
    val reason: String,
    val setup: Setup? = null,
    /**
     * The remedies that let this target run, keyed by their label.
     */
    val actions: Map<String, RunConfigurationRequest> = emptyMap(),
    /**
     * The group this target belongs to; null means the target stands on its own.
     */
    val group: String? = null,
)
