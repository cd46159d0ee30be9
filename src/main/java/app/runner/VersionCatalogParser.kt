package app.runner

import tools.jackson.dataformat.toml.TomlMapper

/** Reads the `[plugins]` of a version catalog (`gradle/libs.versions.toml`). */
object VersionCatalogParser {
    private val mapper = TomlMapper.builder().build()

    /**
     * Accessor form to plugin id: `android-application = { id = "com.android.application" }` (or
     * `"com.android.application:8.5.0"`) gives `android.application`. Null or invalid text gives {}.
     */
    fun parse(text: String?): Map<String, String> {
        val plugins = try {
            mapper.readTree(text ?: return emptyMap()).path("plugins")
        } catch (_: Exception) {
            return emptyMap()
        }
        return plugins.properties().mapNotNull { (key, entry) ->
            val id = if (entry.isString) entry.stringValue().substringBefore(':') else entry.path("id").stringValue(null)
            id?.let { key.replace('-', '.').replace('_', '.') to it }
        }.toMap()
    }
}
