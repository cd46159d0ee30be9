package com.altatix.client.request

/** A question about the runner form, with the form as it stands and the earlier turns. */
data class RunAskRequest(
    val question: String,
    val mentions: List<String> = emptyList(),
    val form: RunConfigurationRequest? = null,
    /** The form field the developer is in: name, command, cwd, env or appUrl. */
    val field: String? = null,
    val history: List<RunAskTurn> = emptyList(),
)

data class RunAskTurn(val question: String, val answer: String)
