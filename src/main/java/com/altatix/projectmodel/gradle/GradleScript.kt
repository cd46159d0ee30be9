package com.altatix.projectmodel.gradle

/** What the runners read from one Gradle build script. */
data class GradleScript(
    val plugins: List<GradlePlugin>,
    val dependencies: List<GradleDependency>,
    /** Non-null when the script has an `application {}` block. */
    val application: ApplicationBlock?,
    val tasks: List<GradleTask>,
    val android: AndroidBlock?,
)

/** A plugin request: an id, or with [alias] a version catalog accessor such as `android.application`. */
data class GradlePlugin(val id: String, val alias: Boolean) {
    /** The plugin id, looked up in [catalog] for an alias; null for an alias the catalog lacks. */
    fun resolved(catalog: Map<String, String>): String? = if (alias) catalog[id] else id
}

/** A declared dependency: `group:artifact[:version]`, or null when it is not written that way. */
data class GradleDependency(val coordinate: String?)

/** A task the script registers itself. */
data class GradleTask(val name: String, val description: String?)

/** The `application {}` block. */
class ApplicationBlock

/** The `android {}` block. */
data class AndroidBlock(
    /** The flavor names; null without a `productFlavors {}` block. */
    val productFlavors: List<String>?,
    /** The debug build's application id: `applicationId` (else `namespace`) plus the debug suffix. */
    val debugPackage: String?,
)
