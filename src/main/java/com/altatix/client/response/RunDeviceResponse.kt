package com.altatix.client.response

/** A simulator or a connected device a run can target. */
data class RunDeviceResponse(
    val id: String,
    val name: String,
    val platform: String,
    val osVersion: String,
    val family: String? = null,
    val booted: Boolean = false,
    val simulator: Boolean = true,
    val target: String? = null,
    val connection: String? = null,
    val ready: Boolean = true,
    val detail: String? = null,
)
