/*
 * Describes a preview attachment by file path and source position, and parses one from a key
 * lookup, replacing missing, unparseable or unrecognized values with defaults.
 */
package com.altatix.runner.preview

data class SwiftPreviewAttach(
    val path: String,
    val index: Int = 0,
    val line: Int = 0,
    val kind: String = "macro",
    val title: String = "",
    val appearance: String = "light",
    val scheme: String? = null,
    val simulatorId: String? = null,
) {
    companion object {
        fun fromLookup(lookup: (String) -> String?): SwiftPreviewAttach? {
            // Falls back from path to url; a blank or whitespace-only result yields null instead
            // of an attachment.
            val path = (lookup("path") ?: lookup("url") ?: "").trim()
            if (path.isEmpty()) return null
            // Non-numeric index or line become 0, kind and appearance outside their two exact
            // values fall back to macro and light, and blank scheme or simulator become null, so
            // appearance Dark gives light.
            return SwiftPreviewAttach(
                path = path,
                index = lookup("index")?.toIntOrNull() ?: 0,
                line = lookup("line")?.toIntOrNull() ?: 0,
                kind = lookup("kind")?.takeIf { it == "provider" || it == "macro" } ?: "macro",
                title = lookup("title") ?: "",
                appearance = lookup("appearance")?.takeIf { it == "dark" || it == "light" } ?: "light",
                scheme = lookup("scheme")?.takeIf { it.isNotBlank() },
                simulatorId = lookup("simulator")?.takeIf { it.isNotBlank() },
            )
        }
    }
}
