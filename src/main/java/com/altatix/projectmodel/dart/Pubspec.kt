package com.altatix.projectmodel.dart

import tools.jackson.dataformat.yaml.YAMLMapper

/** What runs need from a pubspec.yaml. */
data class Pubspec(
    val name: String?,
    /** The top-level `flutter` section ({} when empty); also {} for a Flutter SDK dependency; else null. */
    val flutter: Map<String, Any?>?,
    /** Program name to its `bin/` script, without `.dart`. */
    val executables: Map<String, String>,
    /** True for `resolution: workspace`. */
    val inWorkspace: Boolean,
    private val dependencies: Set<String>,
) {
    /** True when [pkg] is listed in dependencies or dev_dependencies. */
    fun uses(pkg: String): Boolean = pkg in dependencies

    companion object {
        private val yaml: YAMLMapper = YAMLMapper.builder().build()

        /** Null when the text is not YAML with a mapping at its top. */
        fun parse(text: String): Pubspec? {
            val root = runCatching { yaml.readValue(text, Map::class.java) }.getOrNull() ?: return null
            val dependencies = root["dependencies"] as? Map<*, *>
            val sdkFlutter = dependencies.orEmpty().values.any { (it as? Map<*, *>)?.get("sdk") == "flutter" }
            return Pubspec(
                name = root["name"] as? String,
                flutter = when {
                    root.containsKey("flutter") ->
                        (root["flutter"] as? Map<*, *>).orEmpty().entries.associate { (k, v) -> k.toString() to v }
                    sdkFlutter -> emptyMap()
                    else -> null
                },
                // A program with no script named runs `bin/<name>.dart`.
                executables = (root["executables"] as? Map<*, *>).orEmpty().entries
                    .associate { (k, v) -> k.toString() to ((v as? String) ?: k.toString()) },
                inWorkspace = root["resolution"] == "workspace",
                dependencies = (dependencies.orEmpty().keys + (root["dev_dependencies"] as? Map<*, *>).orEmpty().keys)
                    .map { it.toString() }.toSet(),
            )
        }
    }
}
