package com.altatix.client.response

/** Whether a Swift file can be previewed, with its previews, the schemes and devices to host them. */
data class SwiftPreviewInspectResponse(
    val ready: Boolean,
    val reason: String?,
    val previews: List<SwiftPreviewEntryResponse>,
    val schemes: List<String>,
    val scheme: String?,
    val devices: List<RunDeviceResponse>,
    val device: String?,
)

data class SwiftPreviewEntryResponse(val index: Int, val title: String, val line: Int, val kind: String)
