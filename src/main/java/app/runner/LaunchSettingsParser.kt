package app.runner

import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/** A `dotnet run --launch-profile` profile; [url] is its `applicationUrl`, a `;`-separated list. */
data class LaunchProfile(val name: String, val url: String?)

/** Reads `Properties/launchSettings.json`. */
object LaunchSettingsParser {
    private val mapper = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    // A host that listens on every address: a browser reaches it on localhost.
    private val anyHost = Regex("""//(\*|\+|0\.0\.0\.0|\[::])(?=[:/;]|$)""")

    /** The profiles `dotnet run` starts itself (commandName `Project` or none), in order; malformed JSON gives []. */
    fun parse(json: String): List<LaunchProfile> {
        val profiles = try {
            mapper.readTree(json).path("profiles")
        } catch (_: Exception) {
            return emptyList()
        }
        return profiles.properties()
            .filter { (_, profile) -> profile.path("commandName").stringValue("Project") == "Project" }
            .map { (name, profile) ->
                LaunchProfile(name, profile.path("applicationUrl").stringValue(null)?.let { anyHost.replace(it, "//localhost") })
            }
    }
}
