package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A stored run configuration. */
data class RunConfigurationResponse(
    val id: String,
    val root: String,
    val definition: RunConfigurationRequest,
    val createdAt: Long,
    val updatedAt: Long,
    val position: Int? = null,
)
