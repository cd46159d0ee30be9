package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.python.script.PythonScript

/** A Python script's run target — the [RunConfigurationRequest] and the script it executes. */
data class PythonScriptRun(
    val script: PythonScript,
    val definition: RunConfigurationRequest,
)
