package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** The model's answer about a runner, with the runner it proposes, if any. */
data class RunAnswerResponse(val text: String, val suggestion: RunConfigurationRequest?)
